/*
 * Declares an empty public class with no members of its own.
 */
package com.dynatrace.agent.servlet.introspection.servlet25;

public class Empty
{
}
