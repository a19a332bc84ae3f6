// Stand-in for the host IDE (IntelliJ Platform): stored state.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();
}
