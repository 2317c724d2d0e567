package priority;

// Sending priority, lowest first.
public enum Priority { DEFAULT, HIGHEST }
