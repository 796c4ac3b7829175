/*
 * Stand-in for the host platform's data set join kinds (the ones the code names).
 */
package kd.bos.algo;

public enum JoinType {
    LEFT,
    FULL
}
