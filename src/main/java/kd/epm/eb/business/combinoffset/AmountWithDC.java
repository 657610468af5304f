/*
 * Immutable amount carrying a debit or credit direction, whose add nets opposite directions into a
 * new instance.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;

import kd.epm.eb.common.ebcommon.common.enums.AccountDirectionEnum;

/**
 * 带借贷方向的金额。相加时同方向直接相加；方向相反时相减，结果取金额较大一方的方向。
 */
public class AmountWithDC {

    private final AccountDirectionEnum direction;

    private final BigDecimal amount;

    public AmountWithDC(AccountDirectionEnum direction, BigDecimal amount) {
        this.direction = direction;
        // A null amount is stored as zero, so add never needs a null check.
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public AccountDirectionEnum getDirection() {
        return direction;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * 与另一笔金额相加，返回新的金额，两者都不变
     */
    public AmountWithDC add(AmountWithDC other) {
        if (other == null) {
            // A null operand returns this same instance.
            return this;
        }
        if (direction == other.direction) {
            return new AmountWithDC(direction, amount.add(other.amount));
        }
        BigDecimal diff = amount.subtract(other.amount);
        // Example: debit 100 plus credit 30 gives debit 70, and debit 30 plus credit 100 gives
        // credit 70. Equal amounts give zero in this amount's direction.
        if (diff.signum() >= 0) {
            return new AmountWithDC(direction, diff);
        }
        return new AmountWithDC(other.direction, diff.negate());
    }

    @Override
    public String toString() {
        return direction + ":" + amount.toPlainString();
    }
}
