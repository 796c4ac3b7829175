/*
 * Plain holder for one line of an electronic statement: booking journal account, date and time,
 * debit or credit marks, amount and running balance, counterparty account and name, note, receipt
 * number, product and source-document details, transaction code, bookkeeper, other accounting text
 * and business serial number. Only the transaction amount is a BigDecimal; everything else, the
 * balance included, is kept as text.
 */
package kd.tmc.fbp.common.bean;

import java.math.BigDecimal;

/**
 * 电子对账单明细
 */
public class ReconciliationRecord {

    private String journalAccountOfBookkeeping;

    /**
     * Date and time are separate strings with no format set here, so callers must combine and
     * parse them.
     */
    private String transDate;

    private String transTime;

    /**
     * The debit or credit mark is free text; nothing in this class checks which codes it holds.
     */
    private String identificationOfCreditOrDebit;

    /**
     * This is the only numeric field, and no code here ties its sign to the debit or credit mark.
     */
    private BigDecimal transactionAmount;

    /**
     * The balance has its own direction, separate from the transaction's debit or credit mark.
     */
    private String debitOrCreditOfBalance;

    /**
     * The balance is text, unlike the amount, so it must be parsed before it is compared with
     * amounts.
     */
    private String accountBalance;

    /**
     * Counterparty account as text, so leading zeros and separators are kept.
     */
    private String oppAccNo;

    private String oppAccName;

    private String note;

    private String numberOfBankElectronicReceipt;

    private String typesOfBusinessProducts;

    /**
     * Source document type and number are two plain strings, and nothing here checks that both are
     * set together.
     */
    private String typeOfSourceDocument;

    private String numberOfSourceDocument;

    private String transactionCode;

    private String bookkeeper;

    private String otherAccountingInformation;

    /**
     * Serial number as received; this class does not enforce that it is unique.
     */
    private String businessSerialNumber;

    public String getJournalAccountOfBookkeeping() {
        return journalAccountOfBookkeeping;
    }

    public void setJournalAccountOfBookkeeping(String journalAccountOfBookkeeping) {
        this.journalAccountOfBookkeeping = journalAccountOfBookkeeping;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public String getIdentificationOfCreditOrDebit() {
        return identificationOfCreditOrDebit;
    }

    public void setIdentificationOfCreditOrDebit(String identificationOfCreditOrDebit) {
        this.identificationOfCreditOrDebit = identificationOfCreditOrDebit;
    }

    /**
     * Returns the stored BigDecimal itself; it is null when never set, so callers that do
     * arithmetic must check for null.
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * BigDecimal is immutable, so keeping the caller's instance shares no state that can change.
     */
    public void setTransactionAmount(BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getDebitOrCreditOfBalance() {
        return debitOrCreditOfBalance;
    }

    public void setDebitOrCreditOfBalance(String debitOrCreditOfBalance) {
        this.debitOrCreditOfBalance = debitOrCreditOfBalance;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNumberOfBankElectronicReceipt() {
        return numberOfBankElectronicReceipt;
    }

    public void setNumberOfBankElectronicReceipt(String numberOfBankElectronicReceipt) {
        this.numberOfBankElectronicReceipt = numberOfBankElectronicReceipt;
    }

    public String getTypesOfBusinessProducts() {
        return typesOfBusinessProducts;
    }

    public void setTypesOfBusinessProducts(String typesOfBusinessProducts) {
        this.typesOfBusinessProducts = typesOfBusinessProducts;
    }

    public String getTypeOfSourceDocument() {
        return typeOfSourceDocument;
    }

    public void setTypeOfSourceDocument(String typeOfSourceDocument) {
        this.typeOfSourceDocument = typeOfSourceDocument;
    }

    public String getNumberOfSourceDocument() {
        return numberOfSourceDocument;
    }

    public void setNumberOfSourceDocument(String numberOfSourceDocument) {
        this.numberOfSourceDocument = numberOfSourceDocument;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getBookkeeper() {
        return bookkeeper;
    }

    public void setBookkeeper(String bookkeeper) {
        this.bookkeeper = bookkeeper;
    }

    public String getOtherAccountingInformation() {
        return otherAccountingInformation;
    }

    public void setOtherAccountingInformation(String otherAccountingInformation) {
        this.otherAccountingInformation = otherAccountingInformation;
    }

    public String getBusinessSerialNumber() {
        return businessSerialNumber;
    }

    public void setBusinessSerialNumber(String businessSerialNumber) {
        this.businessSerialNumber = businessSerialNumber;
    }
}
