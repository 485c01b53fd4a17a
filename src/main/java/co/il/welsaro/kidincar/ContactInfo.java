/*
 * Name and phone pair for a saved contact, built by Common.GetContact.
 */
package co.il.welsaro.kidincar;

public class ContactInfo {
	public ContactInfo()
	{
		
	}
	public ContactInfo(String name,String phone)
	{
		Name = name;
		Phone = phone;
	}
	public String Name = "";
	public String Phone = "";

}
