package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {

  private final String javaSDKVersionUserAgent;
  private final GlobalLibraryVersionRegistrar gamesSDKRegistrar;

  DefaultUserAgentPublisher(final Set<LibraryVersion> components, final GlobalLibraryVersionRegistrar gamesSDKRegistrar) {
    this.javaSDKVersionUserAgent = toUserAgent(components);
    this.gamesSDKRegistrar = gamesSDKRegistrar;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(
            container ->
                new DefaultUserAgentPublisher(
                    container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }

  /**
   * Joins each element as "getLibraryName()/getVersion()" with one space between entries and none after the last. An
   * empty set yields an empty string.
   */
  private static String toUserAgent(Set<LibraryVersion> components) {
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
    if (gamesSDKRegistrar.getRegisteredVersions().isEmpty()) {
      return javaSDKVersionUserAgent;
    }
    return javaSDKVersionUserAgent + ' ' + toUserAgent(gamesSDKRegistrar.getRegisteredVersions());
  }
}
