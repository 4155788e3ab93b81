/*
 * The t_user entity the DAO tests save and read: id is the key, userName maps to column user_name,
 * and the transient note is not stored.
 */
package com.dorbelia.dove.dao;

import com.dorbelia.dove.aop.Column;
import com.dorbelia.dove.aop.Entity;
import com.dorbelia.dove.aop.Id;
import com.dorbelia.dove.aop.Table;

import java.io.Serializable;
import java.util.Date;

@Entity
@Table(name = "t_user")
public class TestUser implements Serializable {
    private static final long serialVersionUID = 1L;
    @Id
    public Long id;
    @Column(name = "user_name")
    public String userName;
    public Integer age;
    public Date created;
    public transient String note;

    public TestUser() {
    }

    public TestUser(Long id, String userName, Integer age) {
        this.id = id;
        this.userName = userName;
        this.age = age;
    }
}
