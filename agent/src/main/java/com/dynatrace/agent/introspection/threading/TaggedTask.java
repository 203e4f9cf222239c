/*
 * Pairs a task with the reflected link field to write on it and, for fork submits, the subpath's
 * shared node counter, which is null otherwise.
 */
package com.dynatrace.agent.introspection.threading;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

final class TaggedTask {
  final Object task;
  final Field linkField;
  final AtomicInteger nodeCount;

  TaggedTask(Object task, Field linkField) {
    this(task, linkField, null);
  }

  TaggedTask(Object task, Field linkField, AtomicInteger nodeCount) {
    this.task = task;
    this.linkField = linkField;
    this.nodeCount = nodeCount;
  }
}
