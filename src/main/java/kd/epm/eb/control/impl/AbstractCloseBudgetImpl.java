/*
 * Adds an abstract layer over AbstractControlImpl whose only behaviour is passing the
 * IControlParameter to the superclass constructor.
 */
package kd.epm.eb.control.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.control.face.IControlParameter;

/**
 * 关账期间有约束的费用指标管控
 */
public abstract class AbstractCloseBudgetImpl extends AbstractControlImpl {

	private static final Log log = LogFactory.getLog(AbstractCloseBudgetImpl.class);
	
	public AbstractCloseBudgetImpl(IControlParameter param) {
		super(param);
	}
}
