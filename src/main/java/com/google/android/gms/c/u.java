/*
 * Holds one message of five optional fields and converts it to and from the protobuf nano wire
 * format: two strings, a nested t, a nested v kept in a private field, and an int that mergeFrom
 * only accepts in the range 0 to 3. A null field means absent, so computeSerializedSize and
 * writeTo skip it. Both methods visit fields 1 to 5 in the same order before handing extensions
 * and unknown fields to the superclass. mergeFrom reads tags until the input ends and merges into
 * the current object, so a second call overlays new input on the old values.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class u extends ExtendableMessageNano<u> {
  public String a = null;
  public String b = null;
  public t c = null;
  private v e = null;
  public Integer d = null;

  /**
   * cachedSize of -1 marks the serialized size as not yet computed, so the base class works it out
   * on first use.
   */
  public u() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  @Override
  protected final int computeSerializedSize() {
    int i = super.computeSerializedSize();
    if (this.a != null) {
      i += CodedOutputByteBufferNano.computeStringSize(1, this.a);
    }
    if (this.b != null) {
      i += CodedOutputByteBufferNano.computeStringSize(2, this.b);
    }
    if (this.c != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(3, this.c);
    }
    if (this.e != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(4, this.e);
    }
    if (this.d != null) {
      i += CodedOutputByteBufferNano.computeInt32Size(5, this.d.intValue());
    }
    return i;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      int tag = input.readTag();
      switch (tag) {
      case 0:
        return this;
      case 10:
        this.a = input.readString();
        break;
      case 18:
        this.b = input.readString();
        break;
      case 26:
        // An existing c is merged into rather than replaced, so two field-3 entries in one input
        // combine into one t.
        if (this.c == null) {
          this.c = new t();
        }
        input.readMessage(this.c);
        break;
      case 34:
        if (this.e == null) {
          this.e = new v();
        }
        input.readMessage(this.e);
        break;
      // A value such as 7 leaves d at its previous value, possibly null, and is kept with the
      // unknown fields, so writeTo still emits it.
      case 40: {
        int position = input.getPosition();
        int value = input.readInt32();
        switch (value) {
        case 0:
        case 1:
        case 2:
        case 3:
          this.d = value;
          break;
        default:
          // unknown enum value: rewind and keep it as an unknown field
          input.rewindToPosition(position);
          storeUnknownField(input, tag);
          break;
        }
        break;
      }
      default:
        // Unrecognized tags are stored as unknown fields, and reading stops as soon as
        // storeUnknownField returns false.
        if (!super.storeUnknownField(input, tag)) {
          return this;
        }
        break;
      }
    }
  }

  @Override
  public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.a != null) {
      output.writeString(1, this.a);
    }
    if (this.b != null) {
      output.writeString(2, this.b);
    }
    if (this.c != null) {
      output.writeMessage(3, this.c);
    }
    if (this.e != null) {
      output.writeMessage(4, this.e);
    }
    if (this.d != null) {
      output.writeInt32(5, this.d.intValue());
    }
    // Extensions and unknown fields, including any out-of-range field-5 values kept by mergeFrom,
    // are written after the known fields.
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof u)) {
      return false;
    }
    u other = (u) object;
    if (this.a == null) {
      if (other.a != null) {
        return false;
      }
    } else if (!this.a.equals(other.a)) {
      return false;
    }
    if (this.b == null) {
      if (other.b != null) {
        return false;
      }
    } else if (!this.b.equals(other.b)) {
      return false;
    }
    if (this.c == null) {
      if (other.c != null) {
        return false;
      }
    } else if (!this.c.equals(other.c)) {
      return false;
    }
    if (this.e == null) {
      if (other.e != null) {
        return false;
      }
    } else if (!this.e.equals(other.e)) {
      return false;
    }
    if (this.d == null) {
      if (other.d != null) {
        return false;
      }
    } else if (!this.d.equals(other.d)) {
      return false;
    }
    // A null unknownFieldData equals one whose isEmpty() is true. hashCode adds unknownFieldData
    // only when it is non-null and isEmpty() is false, which keeps the two consistent.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Seeded with the class name's hash, then each field is folded in times 31 in a fixed order,
    // with 0 for null. d adds its raw int, which equals Integer.hashCode.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    result = 31 * (result + (this.e == null ? 0 : this.e.hashCode()));
    result = 31 * (result + (this.d == null ? 0 : this.d.intValue()));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
