package com.google.android.gms.c;

/**
 * Holds up to three nested messages: u as field 1, y as field 2 and w as field 3.
 */
public final class x extends ad<x> {
  public u a = null;
  public y b = null;
  public w c = null;

  public x() {
    this.l = null;
    this.m = -1;
  }

  @Override
  protected final int a() {
    int i = super.a();
    if (this.a != null) {
      i += ab.b(1, this.a);
    }
    if (this.b != null) {
      i += ab.b(2, this.b);
    }
    if (this.c != null) {
      i += ab.b(3, this.c);
    }
    return i;
  }

  @Override
  public final aj a(aa input) {
    for (;;) {
      int tag = input.a();
      switch (tag) {
      case 0:
        return this;
      case 10:
        // The existing child is reused, so a repeated tag 10 parses into it rather than into a
        // fresh u.
        if (this.a == null) {
          this.a = new u();
        }
        input.a(this.a);
        break;
      case 18:
        if (this.b == null) {
          this.b = new y();
        }
        input.a(this.b);
        break;
      case 26:
        if (this.c == null) {
          this.c = new w();
        }
        input.a(this.c);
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
      output.a(2, this.b);
    }
    if (this.c != null) {
      output.a(3, this.c);
    }
    super.a(output);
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
    // A null l and an l whose b() is true compare equal. hashCode skips l in both cases to match.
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
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    return result + ((this.l != null) && (!this.l.b()) ? this.l.hashCode() : 0);
  }
}
