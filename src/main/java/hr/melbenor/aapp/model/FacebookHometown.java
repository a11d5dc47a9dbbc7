package hr.melbenor.aapp.model;

/**
 * Public string fields; id is kept as text, not a number.
 */
public class FacebookHometown {

	public String id;
	public String name;

	public String getName() {
		return name;
	}
}
