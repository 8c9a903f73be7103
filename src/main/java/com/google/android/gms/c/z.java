package com.google.android.gms.c;

/**
 * Element type of y.d. b() supplies the shared empty array used as its default.
 */
public final class z extends ad<z> {
  private static volatile z[] c;
  public String a = null;
  public Long b = null;

  public z() {
    this.l = null;
    this.m = -1;
  }

  // shared empty array, created lazily
  public static z[] b() {
    // Double-checked under ah.b. c is volatile so other threads see the finished array.
    if (c == null) {
      synchronized (ah.b) {
        if (c == null) {
          c = new z[0];
        }
      }
    }
    return c;
  }

  @Override
  protected final int a() {
    int i = super.a();
    if (this.a != null) {
      i += ab.b(1, this.a);
    }
    if (this.b != null) {
      i += ab.d(2, this.b.longValue());
    }
    return i;
  }

  @Override
  public final aj a(aa input) {
    for (;;) {
      // Tag 10 is field 1, length-delimited, and 16 is field 2, varint. Any other tag goes to
      // super.a(input, tag), which ends the loop when it returns false.
      int tag = input.a();
      switch (tag) {
      case 0:
        return this;
      case 10:
        this.a = input.e();
        break;
      case 16:
        this.b = Long.valueOf(input.i());
        break;
      default:
        if (!super.a(input, tag)) {
          return this;
        }
        break;
      }
    }
  }

  @Override
  public final void a(ab output) throws ac {
    if (this.a != null) {
      output.a(1, this.a);
    }
    if (this.b != null) {
      output.b(2, this.b.longValue());
    }
    super.a(output);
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
    if ((this.l == null) || (this.l.b())) {
      return (other.l == null) || (other.l.b());
    }
    boolean same = this.l.equals(other.l);
    return same;
  }

  @Override
  public final int hashCode() {
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    return result + ((this.l != null) && (!this.l.b()) ? this.l.hashCode() : 0);
  }
}
