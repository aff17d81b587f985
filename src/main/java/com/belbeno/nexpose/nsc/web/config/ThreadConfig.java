/*
 * Defines the application's thread pools as beans: two executors sized from EnvironmentConfig, a
 * pool with a fixed core size for scan imports, a scheduled executor and a shared provider for
 * non-blocking operations. Each of the four pools built here uses daemon threads, so none of them
 * keeps the JVM alive, and each has its own thread name prefix so its threads can be told apart.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.thread.DaemonThreadFactory;
import com.belbeno.thread.ThreadPoolForNonBlockingOpsProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ScheduledExecutorFactoryBean;
import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadConfig {
	@Bean
	public DaemonThreadFactory daemonThreadFactory() {
		return new DaemonThreadFactory();
	}

	@Bean(name = "nexTaskExecutor")
	public ThreadPoolExecutorFactoryBean nexTaskExecutor(){
		ThreadPoolExecutorFactoryBean factoryBean = new ThreadPoolExecutorFactoryBean();
		// Only the core size is set; the factory bean's default maximum size and queue capacity
		// apply.
		factoryBean.setCorePoolSize(EnvironmentConfig.getTaskExecutorThreadPoolSize());
		factoryBean.setThreadNamePrefix("task-executor");
		factoryBean.setDaemon(true);
		return factoryBean;
	}

	@Bean(name = "nexCriticalTaskExecutor")
	public ThreadPoolExecutorFactoryBean nexCriticalTaskExecutor(){
		ThreadPoolExecutorFactoryBean factoryBean = new ThreadPoolExecutorFactoryBean();
		factoryBean.setCorePoolSize(EnvironmentConfig.getCriticalTaskExecutorCoreThreadPoolSize());
		factoryBean.setMaxPoolSize(EnvironmentConfig.getCriticalTaskExecutorMaxThreadPoolSize());
		factoryBean.setThreadNamePrefix("critical-task-executor");
		factoryBean.setDaemon(true);
		return factoryBean;
	}

	@Bean
	public ThreadPoolTaskExecutor scanImportTaskExecutor(){
		final ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// The core size is fixed at 10 rather than read from EnvironmentConfig; the executor is
		// returned directly, so Spring initializes it as a bean.
		executor.setCorePoolSize(10);
		executor.setDaemon(true);
		executor.setThreadNamePrefix("scan-import-task-executor");
		return executor;
	}

	@Bean
	public ScheduledExecutorFactoryBean scheduledExecutor() {
		// No pool size is set, so the factory bean's default of one thread runs all scheduled
		// tasks in turn.
		ScheduledExecutorFactoryBean factoryBean = new ScheduledExecutorFactoryBean();
		factoryBean.setDaemon(true);
		factoryBean.setThreadNamePrefix("scheduled-task-executor");
		return factoryBean;

	}

	@Bean
	public ThreadPoolForNonBlockingOpsProvider threadPoolForNonBlockingOpsProvider(){
		// Returns the shared singleton, so injecting this bean and using INSTANCE directly give
		// the same object.
		return ThreadPoolForNonBlockingOpsProvider.INSTANCE;
	}

}
