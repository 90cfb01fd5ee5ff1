package com.fenrarex.manaport_android;

/**
 * One row of the overview's service list: a state's title and its count.
 */
public class ServiceStatistics {

    private String title;
    private String amount;

    public ServiceStatistics(String title, String amount) {
        this.title = title;
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public String getAmount() {
        return amount;
    }
}
