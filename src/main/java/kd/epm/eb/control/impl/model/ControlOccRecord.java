package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IControlAmount;

/**
 * The occupation one budget object (member JSON and requesting org/account) holds: the amounts
 * added up, and the part a deduction takes from it.
 */
public class ControlOccRecord {

	private final IControlAmount amount;

	private BigDecimal canOccValue = BigDecimal.ZERO;

	private BigDecimal occValue = BigDecimal.ZERO;

	public ControlOccRecord(IControlAmount amount) {
		this.amount = amount;
		// The constructor already counts the first amount, so passing it to addRecord again would
		// add it twice.
		addRecord(amount);
	}

	/**
	 * Adds another amount of the same budget object.
	 */
	public void addRecord(IControlAmount other) {
		// A null amount or null occupation value adds nothing.
		if (other != null && other.getOccValue() != null) {
			canOccValue = canOccValue.add(other.getOccValue());
		}
	}

	/**
	 * The first amount added; its members stand for the budget object.
	 */
	public IControlAmount getAmount() {
		return amount;
	}

	/**
	 * How much can still be taken from this object.
	 */
	public BigDecimal getCanOccValue() {
		return canOccValue;
	}

	/**
	 * How much a deduction takes from this object.
	 */
	public BigDecimal getOccValue() {
		return occValue;
	}

	public void setOccValue(BigDecimal occValue) {
		// Null is stored as zero, so getOccValue never returns null.
		this.occValue = occValue == null ? BigDecimal.ZERO : occValue;
	}
}
