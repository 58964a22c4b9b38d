/*
 * An empty public class with no fields, methods or behavior.
 */
package com.talvovio.aijiawang.broker.util;

public  class Config   {
}
