package com.belbeno.spring.jdbc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Base of the classes that run their work in transactions of the injected transaction manager.
 *
 * @param <T> the type of the subclass, which the setter returns
 */
public abstract class TransactionManagerSupport<T extends TransactionManagerSupport<T>> {

    private PlatformTransactionManager m_transactionManager;

    @Autowired
    public T setTransactionManager(PlatformTransactionManager transactionManager) {
        m_transactionManager = transactionManager;
        return self();
    }

    /**
     * Returns this object as its own type.
     */
    protected abstract T self();

    /**
     * Begins a transaction that joins the current one, if there is one.
     */
    protected TransactionStatus beginTransaction() {
        return beginTransaction(TransactionDefinition.PROPAGATION_REQUIRED);
    }

    /**
     * Begins a transaction with the given propagation behaviour, one of the PROPAGATION_
     * constants of {@link TransactionDefinition}.
     */
    protected TransactionStatus beginTransaction(int propagationBehavior) {
        if (m_transactionManager == null) {
            throw new IllegalStateException("No transaction manager has been set.");
        }
        return m_transactionManager.getTransaction(new DefaultTransactionDefinition(propagationBehavior));
    }

    protected void commitTransaction(TransactionStatus status) {
        m_transactionManager.commit(status);
    }

    /**
     * Rolls the transaction back, unless it has already completed.
     */
    protected void rollbackTransaction(TransactionStatus status) {
        if (status != null && !status.isCompleted()) {
            m_transactionManager.rollback(status);
        }
    }
}
