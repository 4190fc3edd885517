// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.shell;

/**
 * Services of the framework's shell.
 */
public enum Services {

  /**
   * Agents that carry their own documentation.
   */
  DOCUMENTATION,

  /**
   * Shells that run commands and scripts.
   */
  SHELL
}
