/*
 * Holds the package's custom permission name as a string constant.
 */
package com.talvovio.aijiawang.broker;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talvovio.aijiawang.broker.permission.JPUSH_MESSAGE";
  }
}
