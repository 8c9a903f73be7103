/*
 * Holds eleven optional scalar fields, made up of strings, ints and longs, and converts them to
 * and from the protobuf nano wire format as fields 1 to 11. Field numbers follow writeTo order,
 * not declaration order: f is field 5 and e is field 11. mergeFrom accepts b only in the range 0
 * to 9 and e only as 0 or 1, and keeps any other value as unknown field data.
 * computeSerializedSize and writeTo skip null fields, mergeFrom merges into the current object,
 * and equals and hashCode cover all eleven fields plus non-empty unknown data.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class w extends ExtendableMessageNano<w> {
  public String a = null;
  public Integer b = null;
  public Long c = null;
  public Long d = null;
  public Integer e = null;
  public Integer f = null;
  public String g = null;
  public Long h = null;
  public Long i = null;
  public Long j = null;
  public Long k = null;

  /**
   * cachedSize of -1 marks the size as not yet computed.
   */
  public w() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  @Override
  protected final int computeSerializedSize() {
    // Longs (c, d, h to k) use computeInt64Size and ints use computeInt32Size. This list must match
    // writeTo field for field.
    int size = super.computeSerializedSize();
    if (this.a != null) {
      size += CodedOutputByteBufferNano.computeStringSize(1, this.a);
    }
    if (this.b != null) {
      size += CodedOutputByteBufferNano.computeInt32Size(2, this.b.intValue());
    }
    if (this.c != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(3, this.c.longValue());
    }
    if (this.d != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(4, this.d.longValue());
    }
    // f comes before g, and e comes last among the known fields, so sizes are summed in
    // field-number order 5, 6 and then 11.
    if (this.f != null) {
      size += CodedOutputByteBufferNano.computeInt32Size(5, this.f.intValue());
    }
    if (this.g != null) {
      size += CodedOutputByteBufferNano.computeStringSize(6, this.g);
    }
    if (this.h != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(7, this.h.longValue());
    }
    if (this.i != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(8, this.i.longValue());
    }
    if (this.j != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(9, this.j.longValue());
    }
    if (this.k != null) {
      size += CodedOutputByteBufferNano.computeInt64Size(10, this.k.longValue());
    }
    if (this.e != null) {
      size += CodedOutputByteBufferNano.computeInt32Size(11, this.e.intValue());
    }
    return size;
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
      case 16: {
        // The position is saved before reading so that a value outside 0 to 9 can be rewound and
        // kept through storeUnknownField(input, tag).
        int position = input.getPosition();
        int value = input.readInt32();
        switch (value) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          // Only values 0 to 9 reach b. For -1, b keeps its prior value, possibly null, and the
          // varint is saved with the unknown fields.
          this.b = value;
          break;
        default:
          // unknown enum value: rewind and keep it as an unknown field
          input.rewindToPosition(position);
          storeUnknownField(input, tag);
          break;
        }
        break;
      }
      case 24:
        // Longs are boxed so that null can stand for an absent field, and a repeated tag
        // overwrites the earlier value.
        this.c = Long.valueOf(input.readInt64());
        break;
      case 32:
        this.d = Long.valueOf(input.readInt64());
        break;
      case 40:
        // f, field 5, takes any int with no range check, unlike b and e.
        this.f = Integer.valueOf(input.readInt32());
        break;
      case 50:
        this.g = input.readString();
        break;
      case 56:
        this.h = Long.valueOf(input.readInt64());
        break;
      case 64:
        this.i = Long.valueOf(input.readInt64());
        break;
      case 72:
        this.j = Long.valueOf(input.readInt64());
        break;
      case 80:
        this.k = Long.valueOf(input.readInt64());
        break;
      // e accepts only 0 and 1. For 2, the bytes are rewound and stored as unknown, so
      // super.writeTo emits them again after the known fields.
      case 88: {
        int position = input.getPosition();
        int value = input.readInt32();
        switch (value) {
        case 0:
        case 1:
          this.e = value;
          break;
        default:
          input.rewindToPosition(position);
          storeUnknownField(input, tag);
          break;
        }
        break;
      }
      default:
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
    // A negative int is written by writeInt32 as a ten-byte sign-extended varint, and
    // computeInt32Size counts those same ten bytes.
    if (this.b != null) {
      output.writeInt32(2, this.b.intValue());
    }
    if (this.c != null) {
      output.writeInt64(3, this.c.longValue());
    }
    if (this.d != null) {
      output.writeInt64(4, this.d.longValue());
    }
    if (this.f != null) {
      output.writeInt32(5, this.f.intValue());
    }
    if (this.g != null) {
      output.writeString(6, this.g);
    }
    if (this.h != null) {
      output.writeInt64(7, this.h.longValue());
    }
    if (this.i != null) {
      output.writeInt64(8, this.i.longValue());
    }
    if (this.j != null) {
      output.writeInt64(9, this.j.longValue());
    }
    if (this.k != null) {
      output.writeInt64(10, this.k.longValue());
    }
    // e, field 11, is written last among the known fields, matching computeSerializedSize.
    if (this.e != null) {
      output.writeInt32(11, this.e.intValue());
    }
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof w)) {
      return false;
    }
    w other = (w) object;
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
    // Boxed values compare with equals, so two separately boxed Long values of 5 are equal.
    if (this.c == null) {
      if (other.c != null) {
        return false;
      }
    } else if (!this.c.equals(other.c)) {
      return false;
    }
    if (this.d == null) {
      if (other.d != null) {
        return false;
      }
    } else if (!this.d.equals(other.d)) {
      return false;
    }
    if (this.e == null) {
      if (other.e != null) {
        return false;
      }
    } else if (!this.e.equals(other.e)) {
      return false;
    }
    if (this.f == null) {
      if (other.f != null) {
        return false;
      }
    } else if (!this.f.equals(other.f)) {
      return false;
    }
    if (this.g == null) {
      if (other.g != null) {
        return false;
      }
    } else if (!this.g.equals(other.g)) {
      return false;
    }
    if (this.h == null) {
      if (other.h != null) {
        return false;
      }
    } else if (!this.h.equals(other.h)) {
      return false;
    }
    if (this.i == null) {
      if (other.i != null) {
        return false;
      }
    } else if (!this.i.equals(other.i)) {
      return false;
    }
    if (this.j == null) {
      if (other.j != null) {
        return false;
      }
    } else if (!this.j.equals(other.j)) {
      return false;
    }
    if (this.k == null) {
      if (other.k != null) {
        return false;
      }
    } else if (!this.k.equals(other.k)) {
      return false;
    }
    // A null unknownFieldData and one whose isEmpty() is true compare equal, matching hashCode,
    // which skips unknownFieldData in both cases.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // b and e add their raw int, which is what Integer.hashCode returns, so using intValue for
    // them and hashCode for f gives the same kind of result.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.intValue()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    result = 31 * (result + (this.d == null ? 0 : this.d.hashCode()));
    result = 31 * (result + (this.e == null ? 0 : this.e.intValue()));
    result = 31 * (result + (this.f == null ? 0 : this.f.hashCode()));
    result = 31 * (result + (this.g == null ? 0 : this.g.hashCode()));
    result = 31 * (result + (this.h == null ? 0 : this.h.hashCode()));
    result = 31 * (result + (this.i == null ? 0 : this.i.hashCode()));
    result = 31 * (result + (this.j == null ? 0 : this.j.hashCode()));
    result = 31 * (result + (this.k == null ? 0 : this.k.hashCode()));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
