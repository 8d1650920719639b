/*
 * Reports whether a FAQ answer was marked as solved, along with its id.
 */
package com.dalnovo.inf;

public interface ReplyOnclick {
    void replySolve(boolean isSolve, String fqaId);
}
