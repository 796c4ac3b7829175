/*
 * Stand-in for the host platform's matched print template: the id of a template that matched a
 * bill.
 */
package kd.bos.print.matchtpl;

public class MatcherTpl {

    private final String tplId;

    public MatcherTpl(String tplId) {
        this.tplId = tplId;
    }

    public String getTplId() {
        return tplId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MatcherTpl && tplId.equals(((MatcherTpl) other).tplId);
    }

    @Override
    public int hashCode() {
        return tplId.hashCode();
    }
}
