package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
  * <code>Krb5CallbackHandler</code> is a simple <code>CallbackHandler</code> implementation.
  * This handler displays message strings on the standard output, prints prompts
  * on the standard error and reads the input for information requested via the
  * <code>NameCallback</code> and the <code>PasswordCallback</code> from the standard input.
  * The labels for the message types of <code>TextOutputCallback</code> are looked up
  * through <code>PropertyResource</code>.
  * @see javax.security.auth.callback
  */

public class Krb5CallbackHandler implements CallbackHandler
{
  public void handle(Callback callbacks[]) throws IOException,
                                                  UnsupportedCallbackException
  {
    if (callbacks == null)
      return;

    String prompt = null, standardInput;
    NameCallback nameCallback = null;
    PasswordCallback passwordCallback = null;
    PropertyResource iResource = PropertyResource.getGeneralInstance();

    for(int i = 0; i < callbacks.length; i++)
    {
      if(callbacks[i] instanceof NameCallback)
        nameCallback = (NameCallback)callbacks[i];
      else
        if(callbacks[i] instanceof PasswordCallback)
          passwordCallback = (PasswordCallback)callbacks[i];
        else
          if(callbacks[i] instanceof TextOutputCallback)
          {
            TextOutputCallback toc = (TextOutputCallback)callbacks[i];

            switch(toc.getMessageType())
            {
              case TextOutputCallback.INFORMATION:
                prompt = iResource.getString(xorChars(""));
                break;
              case TextOutputCallback.WARNING:
                prompt = iResource.getString(xorChars(""));
                break;
              case TextOutputCallback.ERROR:
                prompt = iResource.getString(xorChars(""));
                break;
              default:
                prompt = iResource.getString(xorChars(""));
            }

            System.out.println(iResource.getString(prompt) + " " + toc.getMessage() + "\n");
            System.out.flush();
          }
          else
            throw new UnsupportedCallbackException(callbacks[i]);
    }

    // one reader for both answers, as it may read ahead past the name
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    if(nameCallback != null)
    {
      System.err.print(nameCallback.getPrompt());
      System.err.flush();

      standardInput = reader.readLine();

      nameCallback.setName(standardInput);
    }
    if(passwordCallback != null)
    {
      System.err.print(passwordCallback.getPrompt());
      System.err.flush();

      standardInput = reader.readLine(); // NOTE: password is not hidden like on a physical console

      if(standardInput != null)
      {
        // convert String to char array
        passwordCallback.setPassword(standardInput.toCharArray());
        standardInput = null;
      }
    }
  }

  // Reverses the XOR encoding of the string constants.
  private static String xorChars(String s)
  {
    char a[] = s.toCharArray();
    int i = 0, l = a.length;
    boolean b = l > 1;

    for(;;)
      if(b)
      {
        if(i < l)
        {
          b = false;
          continue;
        }
        else
          return new String(a);
      }
      else
      {
        char c = a[i];

        switch(i % 5)
        {
          case 0:
            c = (char)(c ^ 0x3c);
            break;
          case 1:
            c = (char)(c ^ 0x35);
            break;
          case 2:
            c = (char)(c ^ 0x4b);
            break;
          case 3:
            c = (char)(c ^ 0x0d);
            break;
          default:
            c = (char)(c ^ 0x68);
        }
        a[i] = c;
        i++;
        if(l != 0)
        {
          b = true;
          continue;
        }
        a = s.toCharArray();
        i = l;
      }
  }
}
