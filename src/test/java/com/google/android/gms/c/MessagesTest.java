/*
 * Round-trips this package's nano messages through the protobuf wire format and checks equality,
 * hash codes, merging of repeated fields, kept unknown fields and out-of-range enum values. Each
 * test builds a message or raw bytes, encodes with MessageNano.toByteArray or the bytes helper,
 * decodes with MessageNano.mergeFrom, and compares values or bytes. The helpers share no state.
 * Every encoding built through bytes must fit its fixed 256-byte buffer.
 */
package com.google.android.gms.c;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.FieldArray;
import com.google.protobuf.nano.MessageNano;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;

public class MessagesTest {

    private static z entry(String name, long value) {
        z entry = new z();
        entry.a = name;
        entry.b = value;
        return entry;
    }

    /**
     * Encodes whatever the writer emits and returns just the bytes written, so tests can
     * hand-craft wire data that no message field produces.
     */
    private static byte[] bytes(Writer writer) throws Exception {
        byte[] buffer = new byte[256];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
        writer.write(out);
        // The output counts spaceLeft down from the buffer size as it writes, so the length used
        // is the size minus what is left: 12 bytes written leaves 244, and 12 are copied.
        byte[] result = new byte[buffer.length - out.spaceLeft()];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

    /**
     * A functional interface whose method may throw, so lambdas can call the writer's methods that
     * throw checked exceptions.
     */
    interface Writer {
        void write(CodedOutputByteBufferNano out) throws Exception;
    }

    @Test
    public void xWithItsThreeMessagesReadsBackEqual() throws Exception {
        x message = new x();
        message.a = new u();
        message.a.a = "name";
        message.a.b = "id";
        message.a.d = 2;
        message.b = new y();
        message.b.a = "root";
        message.b.b = 5L;
        message.c = new w();
        message.c.a = "w";
        message.c.b = 3;
        message.c.e = 1;
        message.c.k = 1L << 40;

        // Decoding into a fresh instance leaves no earlier values to merge with, so any difference
        // in equals or hashCode comes from the encoding itself.
        x read = MessageNano.mergeFrom(new x(), MessageNano.toByteArray(message));
        assertEquals(message, read);
        assertEquals(message.hashCode(), read.hashCode());
        assertEquals(Integer.valueOf(1), read.c.e);
    }

    @Test
    public void yWithRepeatedEntriesAndChildrenReadsBackEqual() throws Exception {
        y child = new y();
        child.a = "child";
        child.d = new z[]{entry("c", 1)};
        y message = new y();
        message.a = "parent";
        message.c = 9L;
        message.d = new z[]{entry("a", 1), entry("b", -2)};
        message.e = new y[]{child, new y()};

        // The nested messages inside the repeated field, including an empty one, must decode to
        // equal objects, element by element and in order.
        y read = MessageNano.mergeFrom(new y(), MessageNano.toByteArray(message));
        assertEquals(message, read);
        assertEquals(2, read.d.length);
        assertEquals(Long.valueOf(-2), read.d[1].b);
        assertEquals("c", read.e[0].d[0].a);
    }

    @Test
    public void repeatedFieldsAreAppendedOnASecondRead() throws Exception {
        y message = new y();
        message.d = new z[]{entry("a", 1), entry("b", 2)};
        byte[] encoded = MessageNano.toByteArray(message);

        // A second mergeFrom on the same object appends repeated entries rather than replacing
        // them: 2 read first plus 2 read again gives 4, and the last is the second entry of the
        // second pass.
        y read = MessageNano.mergeFrom(new y(), encoded);
        MessageNano.mergeFrom(read, encoded);
        assertEquals(4, read.d.length);
        assertEquals("b", read.d[3].a);
    }

    @Test
    public void unknownFieldsSurviveARoundTrip() throws Exception {
        // t and as know no fields: what they read comes back out unchanged.
        byte[] inner = bytes(out -> {
            out.writeString(1, "kept");
            out.writeInt64(7, 123456789L);
        });
        t nested = MessageNano.mergeFrom(new t(), inner);
        // The re-encoded bytes must match the input exactly, so unknown fields keep their numbers,
        // wire types and order.
        assertArrayEquals(inner, MessageNano.toByteArray(nested));

        // v's fields are private: only its bytes tell what it read.
        byte[] vBytes = bytes(out -> {
            out.writeString(1, "one");
            out.writeString(4, "four");
            out.writeMessage(5, MessageNano.mergeFrom(new as(), inner));
            out.writeString(9, "unknown");
        });
        // The test writes field 9 and a nested message built from unknown-only bytes; identical
        // output shows both the known and the unknown fields came through.
        assertArrayEquals(vBytes, MessageNano.toByteArray(MessageNano.mergeFrom(new v(), vBytes)));

        u message = new u();
        message.c = nested;
        // A nested message that carries only unknown fields must still survive its parent's round
        // trip and compare equal.
        assertEquals(message, MessageNano.mergeFrom(new u(), MessageNano.toByteArray(message)));
    }

    @Test
    public void anOutOfRangeEnumValueIsKeptAsAnUnknownField() throws Exception {
        byte[] encoded = bytes(out -> {
            out.writeString(1, "a");
            // Field 5 carries 7, which the test expects to be rejected as an enum value: the field
            // stays null while the raw bytes are kept and written back unchanged.
            out.writeInt32(5, 7);
        });
        u read = MessageNano.mergeFrom(new u(), encoded);
        assertNull(read.d);
        assertEquals("a", read.a);
        assertArrayEquals(encoded, MessageNano.toByteArray(read));

        // The value 3 on the same field number is accepted and read into d.
        u valid = MessageNano.mergeFrom(new u(), bytes(out -> out.writeInt32(5, 3)));
        assertEquals(Integer.valueOf(3), valid.d);
    }

    @Test
    public void anEmptyUnknownFieldSetEqualsNone() throws Exception {
        // unknownFieldData and FieldArray's no-argument constructor are not public, so reflection
        // is the only way to build a message holding an empty unknown-field set.
        Field unknown = ExtendableMessageNano.class.getDeclaredField("unknownFieldData");
        unknown.setAccessible(true);
        Constructor<FieldArray> empty = FieldArray.class.getDeclaredConstructor();
        empty.setAccessible(true);

        w plain = new w();
        plain.g = "same";
        w withEmpty = new w();
        withEmpty.g = "same";
        unknown.set(withEmpty, empty.newInstance());
        // Equality is checked in both directions, so neither side may treat an empty set
        // differently from none.
        assertEquals(plain, withEmpty);
        assertEquals(withEmpty, plain);
        assertEquals(plain.hashCode(), withEmpty.hashCode());

        t none = new t();
        t emptySet = new t();
        unknown.set(emptySet, empty.newInstance());
        assertEquals(none, emptySet);
        assertEquals(none.hashCode(), emptySet.hashCode());
        // Only a set that holds a field makes a difference: one unknown string makes the messages
        // unequal.
        assertNotEquals(none, MessageNano.mergeFrom(new t(), bytes(out -> out.writeString(1, "x"))));
    }
}
