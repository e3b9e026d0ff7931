package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements UserAgentPublisher {

  private final String a;
  private final GlobalLibraryVersionRegistrar b;

  d_2(final Set<LibraryVersion> components, final GlobalLibraryVersionRegistrar b) {
    this.a = d(components);
    this.b = b;
  }

  public static Component<UserAgentPublisher> b() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(
            container ->
                new d_2(
                    container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }

  /**
   * Joins each element as "getLibraryName()/getVersion()" with one space between entries and none after the last. An
   * empty set yields an empty string.
   */
  private static String d(Set<LibraryVersion> components) {
    StringBuilder result = new StringBuilder();
    Iterator<LibraryVersion> iterator = components.iterator();
    while (iterator.hasNext()) {
      LibraryVersion component = iterator.next();
      result.append(component.getLibraryName());
      result.append('/');
      result.append(component.getVersion());
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }

    return result.toString();
  }
  @Override
  public String getUserAgent() {
    // Skipping the empty case keeps a trailing space off the result.
    if (b.getRegisteredVersions().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.getRegisteredVersions());
  }
}
