/*
 * Checked exception that getLocation throws when no enabled provider fits the criteria.
 */
package hr.melbenor.aapp.utils;

public class LocationHelperException extends Exception
{
}
