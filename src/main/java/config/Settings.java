package config;

/**
 * Host settings; ActivityHost holds one and reads nothing of it.
 */
public class Settings {
}
