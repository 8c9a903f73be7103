/*
 * Holds five optional private fields, four strings and a nested as message, and converts them to
 * and from the protobuf nano wire format as fields 1 to 5. computeSerializedSize and writeTo skip
 * null fields and must agree on the fields they visit. mergeFrom reads until the end of input, or
 * until the superclass refuses a tag, and merges into existing values. equals and hashCode cover
 * the five fields plus any non-empty unknown field data.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class v extends ExtendableMessageNano<v> {
  private String a = null;
  private String b = null;
  private String c = null;
  private String d = null;
  private as e = null;

  public v() {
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
      i += CodedOutputByteBufferNano.computeStringSize(3, this.c);
    }
    if (this.d != null) {
      i += CodedOutputByteBufferNano.computeStringSize(4, this.d);
    }
    if (this.e != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(5, this.e);
    }
    return i;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      int tag = input.readTag();
      // Tags 10, 18, 26, 34 and 42 are fields 1 to 5, all with wire type 2, length-delimited.
      switch (tag) {
      case 0:
        return this;
      case 10:
        // A string field that appears again in the input overwrites the earlier value.
        this.a = input.readString();
        break;
      case 18:
        this.b = input.readString();
        break;
      case 26:
        this.c = input.readString();
        break;
      case 34:
        this.d = input.readString();
        break;
      case 42:
        // An existing e is merged into, not replaced, so two field-5 entries in the input combine.
        if (this.e == null) {
          this.e = new as();
        }
        input.readMessage(this.e);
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
    if (this.a != null) {
      output.writeString(1, this.a);
    }
    if (this.b != null) {
      output.writeString(2, this.b);
    }
    if (this.c != null) {
      output.writeString(3, this.c);
    }
    if (this.d != null) {
      output.writeString(4, this.d);
    }
    if (this.e != null) {
      output.writeMessage(5, this.e);
    }
    // Unknown fields that mergeFrom kept are written after field 5.
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof v)) {
      return false;
    }
    v other = (v) object;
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
    // A null unknownFieldData and one whose isEmpty() is true compare equal. hashCode skips
    // unknownFieldData in both cases.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Seeded with the class name's hash, then folds in each field times 31 in declaration order,
    // using 0 for null.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    result = 31 * (result + (this.d == null ? 0 : this.d.hashCode()));
    result = 31 * (result + (this.e == null ? 0 : this.e.hashCode()));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
