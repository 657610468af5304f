/*
 * Declares the switches that steer one control run, each as a getter and setter pair. Covered are
 * standard mode, returning budget, querying or calculating balance, occupation, execution, user
 * requests and negative occupation.
 */
package kd.epm.eb.control.face;

/**
 * 控制执行器标识接口
 */
public interface IControlManager {

	boolean isStandard() ;
	
	void setStandard(boolean flag);

	boolean isReturnBudget();

    void setReturnBudget(boolean flag);

	boolean isQueryBalance();

    void setQueryBalance(boolean flag);

	boolean isCalcBalance();

    void setCalcBalance(boolean flag);

	boolean isOccupation();

    void setOccupation(boolean flag);

	boolean isExecute();

    void setExecute(boolean flag);

	/**
	 * This flag, like delete-entry, occ-again and deduct-by-entry, is a boxed Boolean. It can
	 * therefore be null, and unboxing a null into boolean throws.
	 */
	Boolean isValidBalance();

    void setValidBalance(Boolean flag);

    boolean isUserRequest();

    void setUserRequest(boolean flag);

	Boolean isDelentry();

    void setDelEntry(Boolean delEntry);


    void setOccAgain(Boolean occAgain);

    Boolean canOccAgain();

    boolean isNegativeOcc();

    void setNegativeOcc(boolean negativeOcc);

    void setDeductByEntry(Boolean deductByEntry);

    Boolean getDeductByEntry() ;

}
