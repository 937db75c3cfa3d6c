// Platform stand-in: what the early-warning engine hands a data source while it runs a warning.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {
}
