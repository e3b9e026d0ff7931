package com.google.firebase.p;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {

  private final String a;
  private final e b;

  d_2(final Set<g> components, final e b) {
    this.a = d(components);
    this.b = b;
  }

  public static n<i> b() {
    return n.a(i.class)
        .b(u.k(g.class))
        .f(
            container ->
                new d_2(
                    container.c(g.class), e.a()))
        .d();
  }

  /**
   * Joins each element as "b()/c()" with one space between entries and none after the last. An
   * empty set yields an empty string.
   */
  private static String d(Set<g> components) {
    StringBuilder result = new StringBuilder();
    Iterator<g> iterator = components.iterator();
    while (iterator.hasNext()) {
      g component = iterator.next();
      result.append(component.b());
      result.append('/');
      result.append(component.c());
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }

    return result.toString();
  }
  @Override
  public String a() {
    // Skipping the empty case keeps a trailing space off the result.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }
}
