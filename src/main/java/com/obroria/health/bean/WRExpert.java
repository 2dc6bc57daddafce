/*
 * Profile of one expert: name, title, field, picture link and description, keyed by uuid.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRExpert implements Serializable {
    public String description;
    public String field;
    public String jobTitle;
    public String name;
    public String picture;
    public String uuid;
}
