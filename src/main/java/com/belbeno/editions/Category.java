package com.belbeno.editions;

/**
 * The kinds of licensed options.
 */
public enum Category
{
   /** A product that the console deploys beside itself. */
   PRODUCT,
   /** A scanning ability that the console hands on to its scan engines. */
   SCAN,
   /** A feature of the console itself. */
   FEATURE
}
