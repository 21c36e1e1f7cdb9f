/*
 * Lists the error kinds that showError turns into toast messages.
 */
package com.zentetor.monarch.camera;

public enum ModuleError {
  INSUFFICIENT_STORAGE, GENERAL
}
