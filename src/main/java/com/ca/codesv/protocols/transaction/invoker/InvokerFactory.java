/*
 * Routes transaction DSLs and class-defined transactions to protocol invokers, and builds runtime
 * classes from JSON trees. One lazily created instance holds the invoker list, which the
 * constructor fills with the HTTP invoker, and a Gson set up with CodeSvTypeFactory. String DSLs
 * are parsed into CodeSvDsl and sent to the first invoker whose canHandleProtocol accepts the
 * protocol; if none does, InvokeException is thrown. investigateNode and generateMethodName turn a
 * JSON tree into fluent-call source text, and createClass compiles such text with Javassist.
 */
package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.transaction.ClassTxnDefinition;
import com.ca.codesv.protocols.transaction.TransactionException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokerFactory {

    private static Logger logger = LoggerFactory.getLogger(InvokerFactory.class);

    private static InvokerFactory INSTANCE;
    private List<Invoker> invokers = new ArrayList<>();
    private Gson gson;

    {
        // Used by invokeWithHttps to map a DSL string onto CodeSvDsl, with CodeSvTypeFactory
        // supplying the custom type handling.
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(new CodeSvTypeFactory())
                .create();
    }
    private InvokerFactory() {
        //Instantiate invokers to the system
        invokers.add(new HttpTransactionVerificationBuilder.HttpInvoker());
    }

    /**
     * Created on the first call; later calls return the same instance and therefore the same
     * invoker list.
     */
    public static InvokerFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new InvokerFactory();
        }
        return INSTANCE;
    }

    public void invoke(String className, JsonNode node) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            // The first invoker that accepts the node handles it and the loop stops, so list order
            // decides when several invokers could claim a node.
            if (invoker.canHandleProtocol(node)) {
                invoker.invoke(className, node);
                return;
            }
        }
        logger.error("No invoker could handle DSL file:\n {}",node);
        throw new InvokeException("There was no invoker that could handle DSL file:\n " + node);
    }

    public void invoke(String dsl) {
        this.invokeWithHttps(dsl, null);
    }

    public Object invoke(ClassTxnDefinition definition, String className){
        try {
            Method method  = definition.getMethod();
            method.setAccessible(true); // Don't enforce the visibility check
            logger.info("Invoking transaction {} from class repository {}",definition.getTxnName(),className);
            // Creates a new instance through the class's no-argument constructor on every call and
            // runs the definition's method on it; the return value is passed back, or null for a
            // void method.
            return method.invoke(Class.forName(className).newInstance());
        } catch (IllegalAccessException ex) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}",
                    definition.getTxnName(),
                    className,
                    ex);
            throw new TransactionException("Unable to invoke transaction " +
                    definition.getTxnName() +
                    " from class " +
                    className,
                    ex);
        } catch (InstantiationException ex) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}",
                    definition.getTxnName(),
                    className,
                    ex);
            throw new TransactionException("Unable to invoke transaction " +
                    definition.getTxnName() +
                    " from class " +
                    className,
                    ex);
        } catch (InvocationTargetException ex) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}",
                    definition.getTxnName(),
                    className,
                    ex);
            throw new TransactionException("Unable to invoke transaction " +
                    definition.getTxnName() +
                    " from class " +
                    className,
                    ex);
        } catch (ClassNotFoundException ex) {
            logger.error("Unable to invoke transaction {} from class {} because:\n{}",
                    definition.getTxnName(),
                    className,
                    ex);
            throw new TransactionException("Unable to invoke transaction " +
                    definition.getTxnName() +
                    " from class " +
                    className,
                    ex);
        }

    }

    /**
     * Unlike the other invoke methods, this one makes no protocol check: every invoker in the list
     * receives the call.
     */
    public void invokeDefault(String className, String method, String url) {
        logger.debug("Trying to find invoker for invocation of DSL");
        for (Invoker invoker : invokers) {
            invoker.invokeHttpDefault(className, method, url);
        }
    }

    public void invokeWithHttps(String dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
        logger.debug("Trying to find invoker for invocation of DSL");
     	// The DSL is parsed once; only its protocol decides the invoker, which then gets the whole
     	// parsed object plus httpsConfig, and httpsConfig may be null.
     	CodeSvDsl codeSvDsl = gson.fromJson(dsl, CodeSvDsl.class);
        for (Invoker invoker : invokers) {
            if (invoker.canHandleProtocol(codeSvDsl.getProtocol())) {
            	invoker.invoke(codeSvDsl, httpsConfig);
                return;
           }
        }
        logger.error("No invoker could handle DSL:\n {}",dsl);
        throw new InvokeException("There was no invoker that could handle DSL:\n " + dsl);
    }

    /***
     * This method creates a new class at runtime, compiles it and returns the class itself
     *
     * @param className The name of the class
     * @param methodCall The method calls for the generated class
     * @return the generated class
     * @throws CannotCompileException if the generated method cannot be compiled
     */
    public Class createClass(String className, StringBuffer methodCall) throws CannotCompileException {
        // Builds a class in the default pool with one method, public void virtualized(), whose
        // body is methodCall plus ";" (methodCall "a()" gives "{a();}"); toClass then loads it.
        ClassPool pool = ClassPool.getDefault();
        CtClass cc = pool.makeClass(className);
        StringBuffer wholeMethod = new StringBuffer();
        wholeMethod.append("public void virtualized() {")
                .append(methodCall)
                .append(";")
                .append("}");
        cc.addMethod(CtMethod.make(wholeMethod.toString(), cc));
        return cc.toClass();
    }

    /**
     * Walks a JSON object recursively and writes each field name as a method call whose argument
     * text comes from the field's value; calls on one level are joined with dots.
     */
    public StringBuffer investigateNode(JsonNode node, int level, String fluentInterface) {
        Iterator<String> iterator = node.fieldNames();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext()) {
            String fieldName = iterator.next();
            if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) == ')') {
                buffer.append(".");
            }

            // The fluent prefix is inserted only before the first call of a chain at level 2; level
            // increases with depth.
            if (level == 2 && buffer.length() == 0)
                buffer.append(fluentInterface);

            buffer.append(generateMethodName(fieldName));
            buffer.append("(");
            // For an object with fields this always holds inside the loop, so every field's value
            // is expanded in turn.
            if (node.size() >= 1) {
                buffer.append(investigateNode(node.get(fieldName), level + 1,fluentInterface));
            }
        }

        // Value nodes with no children add their JSON text as the argument; a leaf "x" adds "x"
        // with its quotes, while an empty string "" adds nothing.
        if (node.size() < 1){
            if (!node.toString().isEmpty()&&!node.toString().equals("\"\""))
                buffer.append(node.toString());
        }

        // The parenthesis appended here closes the call that the parent opened for this node.
        buffer.append(")");
        return buffer;
    }

    /**
     * Turns a field name into a method name: "return body" becomes "Return Body", then
     * "ReturnBody", then "returnBody".
     */
    public String generateMethodName(String fieldName){
        //Capitalize, then lower-case the first character
        String methodName = WordUtils.capitalize(fieldName).replaceAll(" ", "");
        char c[] = methodName.toCharArray();
        c[0] = Character.toLowerCase(c[0]);
        return new String(c);
    }


}
