// Stand-in for the host platform's type kd.bos.form.ShowType.
package kd.bos.form;

/** Where a form is shown. */
public enum ShowType {
    Modal, NonModal, MainNewTabPage, NewTabPage, InContainer, InCurrentForm, Floating, NewWindow
}
