/*
 * Wraps up to three nested messages, a u, a y and a w, as fields 1 to 3 of the protobuf nano wire
 * format. Each one is optional: a null field adds no size and is not written. mergeFrom creates a
 * child only when its field first appears and merges later occurrences into that same child.
 * equals and hashCode call the children's own equals and hashCode, so a comparison runs down the
 * whole tree of nested messages.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class x extends ExtendableMessageNano<x> {
  public u a = null;
  public y b = null;
  public w c = null;

  public x() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  @Override
  protected final int computeSerializedSize() {
    int i = super.computeSerializedSize();
    if (this.a != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(1, this.a);
    }
    if (this.b != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(2, this.b);
    }
    if (this.c != null) {
      i += CodedOutputByteBufferNano.computeMessageSize(3, this.c);
    }
    return i;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      int tag = input.readTag();
      // The known tags 10, 18 and 26 are length-delimited fields 1 to 3. readMessage limits each
      // child's read to the given length.
      switch (tag) {
      case 0:
        return this;
      case 10:
        // Creating a child only when the field is null means a second field-1 entry merges into
        // the first u instead of replacing it.
        if (this.a == null) {
          this.a = new u();
        }
        input.readMessage(this.a);
        break;
      case 18:
        if (this.b == null) {
          this.b = new y();
        }
        input.readMessage(this.b);
        break;
      case 26:
        if (this.c == null) {
          this.c = new w();
        }
        input.readMessage(this.c);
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
      output.writeMessage(1, this.a);
    }
    if (this.b != null) {
      output.writeMessage(2, this.b);
    }
    if (this.c != null) {
      output.writeMessage(3, this.c);
    }
    // Extensions and unknown fields follow field 3.
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof x)) {
      return false;
    }
    x other = (x) object;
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
    // A null unknownFieldData and one whose isEmpty() is true compare equal. hashCode skips
    // unknownFieldData in both cases to match.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Seeded with the class name's hash. Each child's recursive hash is folded in times 31, with 0
    // for a missing child.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
