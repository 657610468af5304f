// Stand-in for the host platform's type kd.bos.form.field.events.BeforeF7SelectListener.
package kd.bos.form.field.events;

/** Told before a lookup list opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
