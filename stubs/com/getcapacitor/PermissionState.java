// Stand-in for Capacitor's Android runtime (not served here): where a permission alias stands.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED,
  PROMPT,
  PROMPT_WITH_RATIONALE
}
