// Stand-in for the host platform's type kd.bos.form.field.events.AfterF7SelectListener.
package kd.bos.form.field.events;

/** Told after rows were picked in a lookup list. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
