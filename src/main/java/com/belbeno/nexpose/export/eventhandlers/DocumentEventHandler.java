package com.belbeno.nexpose.export.eventhandlers;

import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.export.NexposeDomainIOException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.events.EventHandler;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeDocumentExporter;
import com.belbeno.nexpose.export.NexposeEventTransformationException;
import com.belbeno.nexpose.export.NexposeEventValidationException;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the handlers that turn domain events into documents and export them. An event is
 * validated, transformed into its document and handed to the document exporter; a handler that
 * uses the document cache does not export a document equal to the one last exported for the same
 * entity. Failures are logged, so one bad event does not stop the others.
 *
 * @param <E> The type of the events.
 * @param <D> The type of the documents.
 * @param <ID> The type of the IDs of the entities.
 */
public abstract class DocumentEventHandler<E extends NexposeDomainSiloEvent<ID>, D extends BaseDocument, ID> extends EventHandler
{
    /** The document status of each event action. */
    protected static final Map<NexposeDomainSiloEventAction, BaseDocument.Status> ACTION_TO_STATUS_MAP;

    static
    {
        Map<NexposeDomainSiloEventAction, BaseDocument.Status> map = new EnumMap<>(NexposeDomainSiloEventAction.class);
        map.put(NexposeDomainSiloEventAction.CREATED, BaseDocument.Status.CREATED);
        map.put(NexposeDomainSiloEventAction.UPDATED, BaseDocument.Status.UPDATED);
        map.put(NexposeDomainSiloEventAction.DELETED, BaseDocument.Status.DELETED);
        ACTION_TO_STATUS_MAP = Collections.unmodifiableMap(map);
    }

    /** The UUID of the console, from which the documents' UUIDs are generated. */
    protected String m_consoleUUID;

    private NexposeDocumentExporter m_documentExporter;
    private final Map<String, D> m_documentCache = new HashMap<>();

    public void setConsoleUUID(String consoleUUID)
    {
        m_consoleUUID = consoleUUID;
    }

    public void setDocumentExporter(NexposeDocumentExporter documentExporter)
    {
        m_documentExporter = documentExporter;
    }

    /**
     * @throws NexposeEventValidationException if the event lacks what its document needs.
     */
    public abstract void validateEvent(E event) throws NexposeEventValidationException;

    /**
     * @return the document of the event.
     */
    public abstract D transformEvent(E event) throws NexposeEventTransformationException;

    /**
     * @return the kind of entity whose documents this handler exports.
     */
    protected abstract EventType getHandledDocumentType();

    /**
     * @return true to skip a document equal to the one last exported for the same entity.
     */
    protected boolean useDocumentCache()
    {
        return false;
    }

    /**
     * Validates, transforms and exports the event's document.
     */
    protected void handleEvent(E event)
    {
        try
        {
            validateEvent(event);
            D document = transformEvent(event);
            if (useDocumentCache())
            {
                synchronized (m_documentCache)
                {
                    if (document.equals(m_documentCache.get(document.getUuid())))
                        return;
                }
            }
            if (m_documentExporter.exportDocument(document, getHandledDocumentType()) && useDocumentCache())
            {
                synchronized (m_documentCache)
                {
                    m_documentCache.put(document.getUuid(), document);
                }
            }
        }
        catch (NexposeEventValidationException | NexposeEventTransformationException | NexposeDomainIOException e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Cannot export the " + getHandledDocumentType() + " document of event for "
                + event.getUniqueID() + ".", e);
        }
    }

    /**
     * Sets the identity, silo, status and time of a new document.
     *
     * @return the document.
     */
    protected D initializeDocument(long id, String siloID, BaseDocument.Status status, Date timestamp, D document)
    {
        document.setUuid(getHandledDocumentType().generateUUID(m_consoleUUID, siloID, id));
        document.setSiloId(siloID);
        document.setStatus(status);
        document.setTimestamp(timestamp.getTime());
        return document;
    }
}
