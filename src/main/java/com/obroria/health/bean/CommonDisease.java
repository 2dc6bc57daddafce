/*
 * Holds one selectable disease entry whose chosen state is stored as the text userStatus.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class CommonDisease implements Serializable {
    public String id;
    public String name;
    public String parentId;
    public String userStatus;

    /**
     * Case-insensitive match on "yes"; userStatus must be non-null first, since nothing here gives
     * it a default.
     */
    public boolean isChosen() {
        return (userStatus.equalsIgnoreCase("yes"));
    }

    public void setChoose(boolean chosen) {
        this.userStatus = chosen ? "yes" : "no";
    }
}
