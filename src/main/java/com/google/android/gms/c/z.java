/*
 * Holds two optional fields, a string as field 1 and a long as field 2, and converts them to and
 * from the protobuf nano wire format. Null means absent, so computeSerializedSize and writeTo skip
 * it. mergeFrom overwrites a field each time its tag appears in the input. equals and hashCode
 * cover both fields plus any non-empty unknown field data.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * Element type of y.d. emptyArray() supplies the shared empty array used as its default.
 */
public final class z extends ExtendableMessageNano<z> {
  private static volatile z[] _emptyArray;
  public String a = null;
  public Long b = null;

  public z() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  // shared empty array, created lazily
  public static z[] emptyArray() {
    // Double-checked under InternalNano.LAZY_INIT_LOCK. _emptyArray is volatile so other threads
    // see the finished array.
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new z[0];
        }
      }
    }
    return _emptyArray;
  }

  @Override
  protected final int computeSerializedSize() {
    // Int64 values are plain varints, so a negative b always takes ten bytes plus its tag.
    int i = super.computeSerializedSize();
    if (this.a != null) {
      i += CodedOutputByteBufferNano.computeStringSize(1, this.a);
    }
    if (this.b != null) {
      i += CodedOutputByteBufferNano.computeInt64Size(2, this.b.longValue());
    }
    return i;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      // Tag 10 is field 1, length-delimited, and 16 is field 2, varint. Any other tag goes to
      // super.storeUnknownField(input, tag), which ends the loop when it returns false.
      int tag = input.readTag();
      switch (tag) {
      case 0:
        return this;
      case 10:
        this.a = input.readString();
        break;
      case 16:
        this.b = Long.valueOf(input.readInt64());
        break;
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
    // Fields are written in number order, and then the superclass appends extensions and unknown
    // fields.
    if (this.a != null) {
      output.writeString(1, this.a);
    }
    if (this.b != null) {
      output.writeInt64(2, this.b.longValue());
    }
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof z)) {
      return false;
    }
    z other = (z) object;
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
    // Unknown data counts only when it is non-empty, which keeps equals consistent with hashCode,
    // since hashCode adds it under the same test.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Seeded with the class name's hash, then each field is folded in times 31, with 0 for null.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
