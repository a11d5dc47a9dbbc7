package hr.melbenor.aapp.model;

/**
 * Public string fields only. id is kept as text, not a number.
 */
public class FacebookHometown {

	public String id;
	public String name;
}
