package config;

/**
 * Host settings; ActivityHost keeps a reference but reads none yet.
 */
public class Settings {
}
