package com.beldevia.db;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect to automate resource and transaction management when
 * getting and releasing access to a Hibernate session. 
 */
@Aspect
public class TransactionalAspect {
	
    /**
     * Matches execution of any method annotated with Transactional, whatever its name or
     * parameters.
     */
    @Pointcut("execution(@com.beldevia.db.Transactional * *(..))")
    void transaction() {}
    
    /**
     * The annotation is bound so its readonly flag can be read.
     */
    @Before(value="transaction() && @annotation(tx)", argNames="tx")
    public void before (Transactional tx) {
    	DB.before (tx.readonly());
    }
    
    /**
     * After each before, exactly one of afterReturning or afterThrowing runs, depending on how the
     * method exits.
     */
    @AfterReturning ("transaction()")
    public void afterReturning() {
    	DB.afterReturning();
    }
    
    @AfterThrowing ("transaction()")
    public void afterThrowing() {
    	DB.afterThrowing();
    }

    /** The session of the transaction this aspect opened on the current thread. */
    public static Session getCurrentSession() {
    	return DB.getCurrentSession();
    }

    public static <E> List<E> query(Class<E> entity, Criterion query) {
    	return DB.query(entity, query);
    }
	
}
