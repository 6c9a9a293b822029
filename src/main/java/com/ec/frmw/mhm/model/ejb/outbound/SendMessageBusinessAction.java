/*
 * Abstract base for actions that add a message. init runs the superclass setup, then looks up the
 * MessageDistribution bean over JNDI and keeps it, and subclasses supply execute. A naming or EJB
 * failure during the lookup is logged as fatal and rethrown as UnableToMakeBusinessAction, so the
 * action is not made.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;

import java.sql.Connection;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A business action where a new message can be added
 */
public abstract class SendMessageBusinessAction extends AbstractBusinessAction{
  /** A message to be processed */
  private Message           message;
  /**
   * Filled by init, and null until the lookup succeeds.
   */
  private MessageDistribution messageDistribution;
  
  /**
   * Subclasses do their work here, after init has set messageDistribution.
   */
  abstract public Object execute(Connection conn) throws BusinessActionExecuteException;
  
  @Override
  public void init(UserEvent userEvent) throws UnableToMakeBusinessAction{
    super.init(userEvent);
    if (log.isDebugEnabled()){
      log.debug("looking up " + MessageDistribution.JNDI_APP_NAME);
    }

    try {
      InitialContext ctx = new InitialContext();
      messageDistribution = (MessageDistribution)ctx.lookup(MessageDistribution.JNDI_APP_NAME);
    } 
    catch (NamingException e) {
      log.fatal("Could not lookup MessageDistribution bean: " + e.getMessage());
      throw new UnableToMakeBusinessAction("Could not lookup MessageDistribution bean: " + e.getMessage());
    }
    catch(EJBException e) {
      log.fatal("Could not lookup MessageDistribution bean: " + e.getMessage());
      throw new UnableToMakeBusinessAction("Could not lookup MessageDistribution bean: " + e.getMessage());
    }
  }

}
