package com.torlelin.uiautomator.test.utils;

import com.torlelin.uiautomator.test.monitor.StaUiAutomatorCommonIdentical;

@StaUiAutomatorCommonIdentical
public abstract class UiaFunction<T, R>
{

 public abstract R apply(T t);
 
 /**
  * Composition: f.andThen(g).apply(x) equals g.apply(f.apply(x)).
  */
 public <V> UiaFunction<T, V> andThen(UiaFunction<? super R, ? extends V> after) {
  // Captured because inside the anonymous class 'this' means the new function.
  final UiaFunction<T, R> function = this;
  
  return new UiaFunction<T, V>() {
   
   @Override
   public V apply(T t) {
    return after.apply(function.apply(t));
   }
  };
 }
 
 /**
  * Same composition, but it ends in a predicate, giving a test on the original input.
  */
 public UiaPredicate<T> andThen(UiaPredicate<? super R> after) {
  return new UiaPredicate<T>() {
   
   @Override
   public boolean test(T t) {
    return after.test(UiaFunction.this.apply(t));
   }
  };
 }
}
