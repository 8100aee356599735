/*
 * Holds the data of one account being registered: names, a birthday kept both as a Calendar and as
 * separate day, month and year strings, an integer sex, login and domain, language, city,
 * password, and a secret question with its answer. It is Serializable and does no checking; every
 * field is stored and returned exactly as given. The public string constants are key names that
 * nothing in this class reads.
 */
package ru.pelraro.registration;

import java.io.Serializable;
import java.util.Calendar;

public class AccountData implements Serializable {

    // ключи
    public static final String BODY = "body";
    public static final String LOGIN = "login";

    public static final String DOMAIN = "domain";
    public static final String NAME = "name";

    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String LANG = "lang";

    public static final String CITY = "city";
    public static final String SEX = "sex";
    public static final String BIRTHDAY = "birthday";
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String PASSWORD = "password";
    /**
     * Not set by the constructor or setAll; these stay null until their own setters are called.
     */
    private String secretQuestion;
    private String secretAnswer;
    private String password;
    private String login;
    private String domain;
    private String firstName;
    private String lastName;
    /**
     * Stored as given; no range of values is enforced here.
     */
    private int sex;
    private String language;
    
    /**
     * Kept apart from birthday: setDate and setBirthday never update each other, so the two forms
     * can disagree.
     */
    private String day;
    private String month;
    private String year;
    
    private Calendar birthday;
    private String city;

    /**
     * Sets seven fields. Password, city, secret question and answer, and day, month and year start
     * out null.
     */
    public AccountData(String firstName, String lastName, Calendar birthday, int sex, String login, String domain, String language) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.sex = sex;
        this.login = login;
        this.domain = domain;
        this.language = language;
    }

    /**
     * Overwrites the same seven fields as the constructor and leaves every other field as it was.
     */
    public void setAll(String firstName, String lastName, Calendar birthday, int sex, String login, String domain, String language) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.birthday = birthday;
        this.sex = sex;
        this.login = login;
        this.domain = domain;
        this.language = language;
    }
    
    public void setDate(String day, String month, String year ){
    	this.day = day;
    	this.month = month;
    	this.year = year;
    }
    
    /**
     * @return the secretQuestion
     */
    public String getSecretQuestion() {
        return secretQuestion;
    }

    /**
     * @param secretQuestion the secretQuestion to set
     */
    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    /**
     * @return the secretAnswer
     */
    public String getSecretAnswer() {
        return secretAnswer;
    }

    /**
     * @param secretAnswer the secretAnswer to set
     */
    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }

    /**
     * Joins login and domain with '@'; for example, login "user" and domain "host" give
     * "user@host". A null part is appended as the text "null".
     */
    public String getEmail() {
        StringBuilder builder = new StringBuilder();
        return builder.append(login).append('@').append(domain).toString();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes this object's birthday.
     */
    public Calendar getBirthday() {
        return birthday;
    }

    public void setBirthday(Calendar birthday) {
        this.birthday = birthday;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
