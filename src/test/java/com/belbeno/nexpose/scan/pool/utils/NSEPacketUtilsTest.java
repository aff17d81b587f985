package com.belbeno.nexpose.scan.pool.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolIDType;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The scan pool's packet fields: each value goes out with its integrity check, and a reader
 * refuses any field whose check does not hold.
 */
class NSEPacketUtilsTest {

    private static DataInputStream in(ByteArrayOutputStream bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void packetFieldsReadBackAsWritten() throws IOException {
        ScanPoolEngineID engine = new ScanPoolEngineID(UUID.randomUUID());
        ScanPoolMessageID message = new ScanPoolMessageID(UUID.randomUUID());
        byte[] payload = new byte[20000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        NSEPacketUtils.writeScanPoolID(out, engine);
        NSEPacketUtils.writeScanPoolID(out, message);
        NSEPacketUtils.writeInteger(out, -7);
        NSEPacketUtils.writeLong(out, Long.MIN_VALUE + 3);
        NSEPacketUtils.writeByteArray(out, payload);

        DataInputStream input = in(bytes);
        ScanPoolEngineID readEngine = NSEPacketUtils.readScanPoolID(input);
        ScanPoolMessageID readMessage = NSEPacketUtils.readScanPoolID(input);
        assertEquals(engine, readEngine);
        assertEquals(message, readMessage);
        assertEquals(-7, NSEPacketUtils.readInteger(input));
        assertEquals(Long.MIN_VALUE + 3, NSEPacketUtils.readLong(input));
        assertArrayEquals(payload, NSEPacketUtils.readByteArray(input));
    }

    @Test
    void refusesFieldsWhoseCheckFails() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NSEPacketUtils.writeByteArray(new DataOutputStream(bytes), new byte[] {1, 2, 3});
        byte[] corrupted = bytes.toByteArray();
        corrupted[corrupted.length - 1] ^= 0x10;
        assertThrows(RuntimeException.class,
                () -> NSEPacketUtils.readByteArray(new DataInputStream(new ByteArrayInputStream(corrupted))));

        ByteArrayOutputStream badInt = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(badInt);
        out.writeInt(5);
        out.writeInt(5);
        assertThrows(RuntimeException.class, () -> NSEPacketUtils.readInteger(in(badInt)));

        ByteArrayOutputStream badLong = new ByteArrayOutputStream();
        out = new DataOutputStream(badLong);
        out.writeLong(5);
        out.writeLong(~6L);
        assertThrows(RuntimeException.class, () -> NSEPacketUtils.readLong(in(badLong)));

        ByteArrayOutputStream negative = new ByteArrayOutputStream();
        out = new DataOutputStream(negative);
        NSEPacketUtils.writeInteger(out, -1);
        NSEPacketUtils.writeInteger(out, 1);
        assertThrows(RuntimeException.class, () -> NSEPacketUtils.readByteArray(in(negative)));
    }

    @Test
    void refusesIDsOfWrongLengthOrUnreadType() throws IOException {
        ByteArrayOutputStream shortID = new ByteArrayOutputStream();
        NSEPacketUtils.writeByteArray(new DataOutputStream(shortID), new byte[39]);
        assertThrows(IllegalArgumentException.class, () -> NSEPacketUtils.readScanPoolID(in(shortID)));

        ByteArrayOutputStream taskID = new ByteArrayOutputStream();
        NSEPacketUtils.writeScanPoolID(new DataOutputStream(taskID), new ScanPoolID(UUID.randomUUID(), ScanPoolIDType.TASK_ID));
        assertThrows(IllegalArgumentException.class, () -> NSEPacketUtils.readScanPoolID(in(taskID)));
    }
}
