// Stand-in for the host platform's type kd.bos.metadata.form.container.FlexPanelAp.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

/** The design of a flexible panel of controls. */
public class FlexPanelAp extends ContainerAp<Container> {
}
