/*
 * Base for resumable tasks that export one kind of document per silo, but only while Exposure
 * Analytics is enabled. Completion is tracked in the task service under a name derived from the
 * document type. canResume reports whether any silo still has the task incomplete. resumeTask runs
 * exportDomainDocuments(true) in each incomplete silo and marks the task complete once that call
 * returns. All collaborators are injected through setters and must be set before either method
 * runs.
 */
package com.belbeno.nexpose.nsc.tasks;

import com.google.common.eventbus.EventBus;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.system.silo.ISiloIDExecutor;
import com.belbeno.nex.system.silo.SiloService;
import com.belbeno.nexpose.export.IExposureAnalyticsSettings;
import com.belbeno.nexpose.task.IResumableTask;

/**
 * Class to backfill domain documents for each silo.
 */
public abstract class BaseDomainDocumentExporter implements IResumableTask {

    protected ISiloIDProvider m_siloIDProvider;
    protected String          m_consoleUUID;
    protected EventBus        m_eventBus;
    private TaskService       m_taskService;
    private SiloService       m_siloService;
    private IExposureAnalyticsSettings m_exposureAnalyticsSettings;

    public void setTaskService(TaskService taskService) {
        m_taskService = taskService;
    }

    public void setSiloService(SiloService siloService) {
        m_siloService = siloService;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = siloIDProvider;
    }

    public void setConsoleUUID(String consoleUUID) {
        m_consoleUUID = consoleUUID;
    }

    public void setEventBus(EventBus eventBus) {
        m_eventBus = eventBus;
    }

    public void setExposureAnalyticsSettings(IExposureAnalyticsSettings exposureAnalyticsSettings) {
        m_exposureAnalyticsSettings = exposureAnalyticsSettings;
    }

    /**
     * Clearing the flag lets canResume report work again, so a later resume reruns the export.
     */
    public void setTaskIncomplete(){
        m_taskService.setTaskCompleted(getTaskName(), false);
    }
    
    public abstract void exportDomainDocuments(boolean backfill) throws Exception;

    public abstract String getDocumentType();

    @Override
    public boolean canResume() {
        // When Exposure Analytics is disabled, there is never work to resume.
        if(!m_exposureAnalyticsSettings.getEaEnabled()){
            return false;
        }
        try {
            // Each silo reports true if the task is incomplete, and the results are OR-ed
            // together. With no silos, reduce yields an empty Optional and get() throws; that is
            // caught below and the method returns false.
            return m_siloService.forEachSiloReturn((e)->{
                return !m_taskService.isTaskCompleted(getTaskName());
            }).stream().reduce((a ,b) ->{
                return a || b;
            }).get();
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to determine if more work was necessary for the cross site unmerge task.", e);
        }
        return false;
    }

    @Override
    public void resumeTask() throws Exception {
        if(!m_exposureAnalyticsSettings.getEaEnabled()){
            return;
        }
        LoggerConstants.DEFAULT_LOGGER.info("Starting export of documents for first time export.");
        try {
            // The completion flag is set only after exportDomainDocuments returns. A silo whose
            // export throws stays incomplete and is retried on a later resume. Errors reaching
            // this catch are logged, not rethrown.
            m_siloService.forEachSiloAsync((ISiloIDExecutor) (e) -> {
                if (!m_taskService.isTaskCompleted(getTaskName())) {
                    long startTime = System.currentTimeMillis();
                    LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Starting export of {} documents.").with(LogContext.context(this.m_siloIDProvider.getID())), getDocumentType());
                    exportDomainDocuments(true);
                    LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Completed export of {} documents.").withDuration(startTime).with(LogContext.context(this.m_siloIDProvider.getID())), getDocumentType());
                    m_taskService.setTaskCompleted(getTaskName(), true);
                } else {
                    LoggerConstants.DEFAULT_LOGGER.info("Task {} has already been completed. Not doing backfill", getTaskName());
                }
            });
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Failed to resume work for the first time document exporter.", e);
        }
    }

    /**
     * For example, "asset" gives "asset-document-exporter" and "asset-group" gives
     * "asset-group-document-exporter".
     */
    protected String getTaskName(){
        return getDocumentType()+"-document-exporter";
    }
}
