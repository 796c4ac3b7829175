/*
 * Stand-in for the host platform's print view types: a template is for the list or the bill form.
 */
package kd.bos.print.matchtpl;

public enum ViewType {
    LIST, BILL
}
