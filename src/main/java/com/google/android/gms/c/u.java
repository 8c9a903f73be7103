package com.google.android.gms.c;

public final class u extends ad<u> {
  public String a = null;
  public String b = null;
  public t c = null;
  private v e = null;
  public Integer d = null;

  public u() {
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
    if (this.e != null) {
      i += ab.b(4, this.e);
    }
    if (this.d != null) {
      i += ab.b(5, this.d.intValue());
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
        this.a = input.e();
        break;
      case 18:
        this.b = input.e();
        break;
      case 26:
        // A second tag 26 merges into the existing t rather than replacing it.
        if (this.c == null) {
          this.c = new t();
        }
        input.a(this.c);
        break;
      case 34:
        if (this.e == null) {
          this.e = new v();
        }
        input.a(this.e);
        break;
      case 40: {
        // The position is saved first so that a value outside 0 to 3 can be rewound.
        int position = input.m();
        int value = input.h();
        switch (value) {
        case 0:
        case 1:
        case 2:
        case 3:
          this.d = value;
          break;
        default:
          // unknown enum value: rewind and keep it as an unknown field
          input.e(position);
          a(input, tag);
          break;
        }
        break;
      }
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
    if (this.e != null) {
      output.a(4, this.e);
    }
    if (this.d != null) {
      output.a(5, this.d.intValue());
    }
    super.a(output);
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
    // A null l equals one whose b() is true. hashCode adds l only when it is non-null and b() is
    // false, which keeps the two consistent.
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
    result = 31 * (result + (this.e == null ? 0 : this.e.hashCode()));
    result = 31 * (result + (this.d == null ? 0 : this.d.intValue()));
    return result + ((this.l != null) && (!this.l.b()) ? this.l.hashCode() : 0);
  }
}
