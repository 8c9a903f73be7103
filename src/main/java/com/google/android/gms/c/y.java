/*
 * Holds one node of a tree in the protobuf nano wire format. A node has a string, a private
 * boolean, two longs, a repeated list of z entries and a repeated list of child y nodes, as fields
 * 1, 2, 4, 5, 6 and 7. Both arrays start as shared zero-length arrays, so a fresh node writes no
 * repeated entries. mergeFrom appends repeated entries to the existing arrays rather than
 * replacing them, while computeSerializedSize and writeTo skip null slots. Serialization, equals
 * and hashCode recurse into each child, so every call walks the whole subtree.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class y extends ExtendableMessageNano<y> {
  /**
   * Holds the shared empty array from emptyArray(). It is volatile so that the double-checked lock
   * in emptyArray() publishes it.
   */
  private static volatile y[] _emptyArray;
  public String a = null;
  private Boolean g = null;
  public Long b = null;
  public Long c = null;
  public z[] d = z.emptyArray();
  /**
   * Defaults to the shared zero-length array, so the loops over e need no null check after
   * construction. When entries are read, mergeFrom assigns a new, longer array instead of growing
   * this one.
   */
  public y[] e = emptyArray();

  public y() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  // shared empty array, created lazily
  private static y[] emptyArray() {
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new y[0];
        }
      }
    }
    return _emptyArray;
  }

  @Override
  protected final int computeSerializedSize() {
    int n = 0;
    int i = super.computeSerializedSize();
    if (this.a != null) {
      i += CodedOutputByteBufferNano.computeStringSize(1, this.a);
    }
    if (this.g != null) {
      this.g.booleanValue();
      // A bool is always a one-byte varint, so its size is that byte plus the tag size for field
      // 2.
      i += 1 + CodedOutputByteBufferNano.computeTagSize(2);
    }
    if (this.b != null) {
      i += CodedOutputByteBufferNano.computeInt64Size(4, this.b.longValue());
    }
    if (this.c != null) {
      i += CodedOutputByteBufferNano.computeInt64Size(5, this.c.longValue());
    }
    // Null array slots are skipped here and in writeTo, so they neither add size nor get written.
    if ((this.d != null) && (this.d.length > 0)) {
      int m = 0;
      while (m < this.d.length) {
        z entry = this.d[m];
        if (entry != null) {
          i += CodedOutputByteBufferNano.computeMessageSize(6, entry);
        }
        m++;
      }
    }
    if ((this.e != null) && (this.e.length > 0)) {
      while (n < this.e.length) {
        y child = this.e[n];
        if (child != null) {
          i += CodedOutputByteBufferNano.computeMessageSize(7, child);
        }
        n++;
      }
    }
    return i;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    for (;;) {
      int tag = input.readTag();
      // Tag 16 is field 2 as a varint, 32 and 40 are fields 4 and 5 as varints, and 50 and 58 are
      // the repeated fields 6 and 7, length-delimited.
      switch (tag) {
      case 0:
        return this;
      case 10:
        this.a = input.readString();
        break;
      case 16:
        this.g = input.readBool();
        break;
      case 32:
        this.b = Long.valueOf(input.readInt64());
        break;
      case 40:
        this.c = Long.valueOf(input.readInt64());
        break;
      case 50: {
        // getRepeatedFieldArrayLength counts how many field-6 entries follow back to back, at
        // least 1, and rewinds to the first one. The new array copies the old entries and appends
        // that many more. For example, 2 existing entries and 3 incoming give a length-5 array
        // whose slots 2 to 4 are filled.
        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
        int index = this.d == null ? 0 : this.d.length;
        z[] entries = new z[count + index];
        if (index != 0) {
          System.arraycopy(this.d, 0, entries, 0, index);
        }
        // every element but the last is followed by its repeated tag
        while (index < -1 + entries.length) {
          entries[index] = new z();
          input.readMessage(entries[index]);
          input.readTag();
          index++;
        }
        // The last entry is read without consuming a following tag, which leaves the next tag for
        // readTag at the top of the loop.
        entries[index] = new z();
        input.readMessage(entries[index]);
        this.d = entries;
        break;
      }
      case 58: {
        // Uses the same append scheme as field 6, but for child nodes, and each child is parsed
        // recursively by its own mergeFrom.
        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
        int index = this.e == null ? 0 : this.e.length;
        y[] children = new y[count + index];
        if (index != 0) {
          System.arraycopy(this.e, 0, children, 0, index);
        }
        while (index < -1 + children.length) {
          children[index] = new y();
          input.readMessage(children[index]);
          input.readTag();
          index++;
        }
        children[index] = new y();
        input.readMessage(children[index]);
        this.e = children;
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
    if (this.g != null) {
      output.writeBool(2, this.g.booleanValue());
    }
    if (this.b != null) {
      output.writeInt64(4, this.b.longValue());
    }
    if (this.c != null) {
      output.writeInt64(5, this.c.longValue());
    }
    if ((this.d != null) && (this.d.length > 0)) {
      int i = 0;
      while (i < this.d.length) {
        z entry = this.d[i];
        if (entry != null) {
          output.writeMessage(6, entry);
        }
        i++;
      }
    }
    // Children are written after all z entries, each as a length-prefixed nested y that writes its
    // own subtree.
    if ((this.e != null) && (this.e.length > 0)) {
      int j = 0;
      while (j < this.e.length) {
        y child = this.e[j];
        if (child != null) {
          output.writeMessage(7, child);
        }
        j++;
      }
    }
    super.writeTo(output);
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof y)) {
      return false;
    }
    y other = (y) object;
    if (this.a == null) {
      if (other.a != null) {
        return false;
      }
    } else if (!this.a.equals(other.a)) {
      return false;
    }
    if (this.g == null) {
      if (other.g != null) {
        return false;
      }
    } else if (!this.g.equals(other.g)) {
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
    // Array fields compare and hash through InternalNano.equals and InternalNano.hashCode rather
    // than by reference.
    if (!InternalNano.equals(this.d, other.d)) {
      return false;
    }
    // Child arrays compare element by element, and each child's equals recurses into its own
    // subtree.
    if (!InternalNano.equals(this.e, other.e)) {
      return false;
    }
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Seeded with the class name's hash. Each scalar field is folded in times 31, with 0 for null,
    // before the two array hashes.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.g == null ? 0 : this.g.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    result = 31 * (result + InternalNano.hashCode(this.d));
    result = 31 * (result + InternalNano.hashCode(this.e));
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
