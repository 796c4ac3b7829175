/*
 * Plain holder for one electronic statement: account number and name, currency, year and month,
 * bank identifiers, five balance figures and the list of detail records. Every value except the
 * details is a string, so parsing numbers or dates is left to the code that reads them.
 */
package kd.tmc.fbp.common.bean;

import java.util.List;

/**
 * 电子对账单（文件或银行返回）：账户、期间、期末余额及对账明细
 */
public class Reconciliation {

    /**
     * Account number as text, so leading zeros are kept.
     */
    private String accNo;

    private String accName;

    private String currency;

    /**
     * Year and month are separate strings, and no format or range is checked here.
     */
    private String year;

    private String month;

    private String identificationCode;

    private String bankBranch;

    private String codeCustomer;

    /**
     * Balances are kept as text, unlike the BigDecimal amount in ReconciliationRecord, so an empty
     * or malformed value is stored without error.
     */
    private String accountBalance;

    private String reserveBalance;

    private String frozenBalance;

    private String overdraftBalance;

    private String availableBalance;

    /**
     * The details list is stored by reference and is null when never set.
     */
    private List<ReconciliationRecord> details;

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getIdentificationCode() {
        return identificationCode;
    }

    public void setIdentificationCode(String identificationCode) {
        this.identificationCode = identificationCode;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String bankBranch) {
        this.bankBranch = bankBranch;
    }

    public String getCodeCustomer() {
        return codeCustomer;
    }

    public void setCodeCustomer(String codeCustomer) {
        this.codeCustomer = codeCustomer;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getReserveBalance() {
        return reserveBalance;
    }

    public void setReserveBalance(String reserveBalance) {
        this.reserveBalance = reserveBalance;
    }

    public String getFrozenBalance() {
        return frozenBalance;
    }

    public void setFrozenBalance(String frozenBalance) {
        this.frozenBalance = frozenBalance;
    }

    public String getOverdraftBalance() {
        return overdraftBalance;
    }

    public void setOverdraftBalance(String overdraftBalance) {
        this.overdraftBalance = overdraftBalance;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    /**
     * Returns the same list that was set, so a caller's changes to it show up in this object.
     */
    public List<ReconciliationRecord> getDetails() {
        return details;
    }

    public void setDetails(List<ReconciliationRecord> details) {
        this.details = details;
    }
}
