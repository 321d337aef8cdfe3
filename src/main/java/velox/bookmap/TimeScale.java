/*
 * Plain mutable time-scaling fields; step, multiplier and divisor default to 1.
 */
package velox.bookmap;

class TimeScale {
  long lastTime;
  long step = 1;
  long count;

  long multiplier = 1;
  long divisor = 1;

  long offset = 0;
}
