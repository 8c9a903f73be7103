/*
 * Keeps every field of a parsed nested message as raw unknown fields, so reading and writing it
 * passes them through. Two instances are compared and hashed only by that raw field data.
 */
package com.google.android.gms.c;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

/**
 * A nested message whose fields are not known here: everything it reads is kept as unknown fields,
 * which the inherited computeSerializedSize and writeTo write out again.
 */
public final class t extends ExtendableMessageNano<t> {

  /**
   * A cachedSize of -1 marks the serialized size as not yet computed, so the first size request
   * computes and caches it.
   */
  public t() {
    this.unknownFieldData = null;
    this.cachedSize = -1;
  }

  @Override
  public final MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
    // Reads until tag 0 (end of input) or until storeUnknownField returns false, as it does for an
    // end-group tag. Every other field is stored as it was read.
    for (;;) {
      int tag = input.readTag();
      if (tag == 0 || !storeUnknownField(input, tag)) {
        return this;
      }
    }
  }

  @Override
  public final boolean equals(Object object) {
    if (object == this) {
      return true;
    }
    if (!(object instanceof t)) {
      return false;
    }
    t other = (t) object;
    // Null and empty field data count as equal, so a new message equals one parsed from empty
    // input.
    if ((this.unknownFieldData == null) || (this.unknownFieldData.isEmpty())) {
      return (other.unknownFieldData == null) || (other.unknownFieldData.isEmpty());
    }
    return this.unknownFieldData.equals(other.unknownFieldData);
  }

  @Override
  public final int hashCode() {
    // Null or empty field data adds 0, in line with equals treating those cases alike, so equal
    // messages get equal hashes.
    int result = 31 * (527 + getClass().getName().hashCode());
    return result + ((this.unknownFieldData != null) && (!this.unknownFieldData.isEmpty()) ? this.unknownFieldData.hashCode() : 0);
  }
}
