package com.belbeno.nexpose.scan.pool.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.requests.impl.NXProxyRequest;
import com.belbeno.nexpose.scan.pool.messages.responses.impl.NXProxyResponse;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Scan pool messages as JSON: the console's proxy request decoded on the engine side, and the
 * engine's response, paired to it by message ID, decoded on the console side.
 */
class ScanPoolMessageCodecTest {

    @Test
    void requestAndResponseCrossTheWireIntact() {
        NXProxyRequest request = new NXProxyRequest(new ScanPoolConsoleID(UUID.randomUUID()),
                new ScanPoolEngineID(UUID.randomUUID()), NXProxyRequest.HEARTBEAT);

        IScanPoolMessage atEngine = ScanPoolMessageCodec.decodeNSEMessage(ScanPoolMessageCodec.encodeMessage(request));
        assertTrue(atEngine instanceof NXProxyRequest);
        assertEquals(request, atEngine);
        assertEquals(NXProxyRequest.HEARTBEAT, ((NXProxyRequest) atEngine).getMessageContent());

        NXProxyResponse response = new NXProxyResponse((NXProxyRequest) atEngine, "<ok/>");
        IScanPoolMessage atConsole = ScanPoolMessageCodec.decodeNSCMessage(ScanPoolMessageCodec.encodeMessage(response));
        assertTrue(atConsole instanceof NXProxyResponse);
        assertEquals(response, atConsole);
        assertEquals(request.getMessageID(), atConsole.getMessageID());
        assertNotEquals(new NXProxyResponse(request, "<other/>"), atConsole);
    }

    @Test
    void messageWithoutKnownTypeDecodesToNothing() {
        assertNull(ScanPoolMessageCodec.decodeNSEMessage("{\"m_messageContent\":\"x\"}"));
        assertNull(ScanPoolMessageCodec.decodeNSCMessage("{\"m_messageType\":\"NO_SUCH_TYPE\"}"));
        assertNotEquals(new NXProxyRequest(new ScanPoolConsoleID(new UUID(1, 1)), new ScanPoolEngineID(new UUID(2, 2)), "a"),
                new NXProxyRequest(new ScanPoolConsoleID(new UUID(1, 1)), new ScanPoolEngineID(new UUID(2, 2)), "a"));
    }
}
