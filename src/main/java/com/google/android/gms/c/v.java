package com.google.android.gms.c;

/**
 * All five fields are private, so only parsing within this class fills them.
 */
public final class v extends ad<v> {
  private String a = null;
  private String b = null;
  private String c = null;
  private String d = null;
  private as e = null;

  public v() {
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
    if (this.d != null) {
      i += ab.b(4, this.d);
    }
    if (this.e != null) {
      i += ab.b(5, this.e);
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
        this.c = input.e();
        break;
      case 34:
        this.d = input.e();
        break;
      case 42:
        // A repeated tag 42 merges into the existing as instead of starting a new one.
        if (this.e == null) {
          this.e = new as();
        }
        input.a(this.e);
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
    if (this.d != null) {
      output.a(4, this.d);
    }
    if (this.e != null) {
      output.a(5, this.e);
    }
    super.a(output);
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
    // A null l and an l whose b() is true compare equal. hashCode skips l in both cases.
    if ((this.l == null) || (this.l.b())) {
      return (other.l == null) || (other.l.b());
    }
    boolean same = this.l.equals(other.l);
    return same;
  }

  @Override
  public final int hashCode() {
    // 527 is 17 * 31. Each field folds in as 31 * (result + hash), and a null field adds 0.
    int result = 31 * (527 + getClass().getName().hashCode());
    result = 31 * (result + (this.a == null ? 0 : this.a.hashCode()));
    result = 31 * (result + (this.b == null ? 0 : this.b.hashCode()));
    result = 31 * (result + (this.c == null ? 0 : this.c.hashCode()));
    result = 31 * (result + (this.d == null ? 0 : this.d.hashCode()));
    result = 31 * (result + (this.e == null ? 0 : this.e.hashCode()));
    return result + ((this.l != null) && (!this.l.b()) ? this.l.hashCode() : 0);
  }
}
