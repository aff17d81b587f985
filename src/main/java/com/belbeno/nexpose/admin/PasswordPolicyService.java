/*
 * Checks passwords against a PasswordPolicy using the vt-middleware password rules, and passes
 * policy and expiration-time storage through to PasswordPolicyRepository and password resets to
 * UserService. validatePassword turns the policy into a rule list with createRuleList, runs it
 * through a PasswordValidator and, on failure, builds a readable message with buildErrorString.
 * Both collaborators arrive through setters that reject null, and each must be set before the
 * methods that use it are called.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.password.PasswordPolicy;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.user.UserService;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;
import edu.vt.middleware.password.RuleResultDetail;
import edu.vt.middleware.password.UppercaseCharacterRule;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PasswordPolicyService 
{
    /**
     * Set through setPasswordPolicyRepository; every policy and expiration-time method delegates
     * to it.
     */
    private PasswordPolicyRepository m_passwordPolicyRepository;
    private UserService m_userService;
    
    public void setPasswordPolicyRepository(PasswordPolicyRepository passwordPolicyRepository) 
    {
        m_passwordPolicyRepository = (PasswordPolicyRepository) Contracts.nonNullValue( passwordPolicyRepository, "password policy repository" );
    }

    public void setUserService(UserService userService) 
    {
        m_userService = (UserService) Contracts.nonNullValue( userService, "user service" );
    }

    /**
     * Never returns false: a password that fails any rule raises UserServiceException carrying one
     * line per recognised failure, so a normal return means the password was accepted.
     */
    public boolean validatePassword(String password, PasswordPolicy passwordPolicy) throws UserServiceException 
    {
        List<Rule> rules = createRuleList(passwordPolicy);
        RuleResult result = validatePassword(password, rules);
            
        if ( !result.isValid() ) 
        {
            StringBuilder builder = buildErrorString(result);
            throw new UserServiceException(builder.toString());
        }
        else 
        {
            return true;
        }
    }
   
    public void setSiloPasswordPolicy(PasswordPolicy policy, String policyName) 
    {
        m_passwordPolicyRepository.setSiloPasswordPolicy(policy, policyName);
    }
    
    public void removeSiloPasswordPolicy() 
    {
        m_passwordPolicyRepository.removeSiloPasswordPolicy();
    }
    
    public PasswordPolicy getSiloPasswordPolicy() 
    {
        return m_passwordPolicyRepository.getSiloPasswordPolicy();
    }

    public PasswordExpirationTime getPasswordExpirationTime(UserID userID) 
    {
        return m_passwordPolicyRepository.getPasswordExpirationTime(userID);        
    }

    public void setPasswordExpirationTime(UserID userID, PasswordExpirationTime passwordExpirationTime) 
    {
        m_passwordPolicyRepository.setPasswordExpirationTime(userID, passwordExpirationTime);        
    }

    public void removePasswordExpirationTime(UserID userID) 
    {
        m_passwordPolicyRepository.removePasswordExpirationTime(userID);        
    }
    
    public void updateExpiredUserPassword(AppUser appUser, String oldPassword, String newPassword) throws UserServiceException 
    {                        
            m_userService.resetUserPassword(appUser, oldPassword, newPassword);
    }
    
    /**
     * Builds one CharacterCharacteristicsRule per character requirement with a non-zero count,
     * leaving out the empty ones, and always appends the length rule last. For example min 8, max
     * 0, capitals 1, digits 2, special 0 gives an uppercase rule of 1, a digit rule of 2 and a
     * length rule of 8 to Integer.MAX_VALUE.
     */
    private List<Rule> createRuleList(PasswordPolicy passwordPolicy) 
    {
        // Set the password length rule
        if (passwordPolicy.getMaximumRequiredLength() == 0)
        passwordPolicy.setMaximumRequiredLength(Integer.MAX_VALUE);
        // A maximum of 0 means no upper bound; it is replaced with Integer.MAX_VALUE in the
        // caller's PasswordPolicy itself, so that object keeps the new value after this call.
        LengthRule lengthRule = new LengthRule(passwordPolicy.getMinimumRequiredLength(), passwordPolicy.getMaximumRequiredLength());
        
        // Set the uppercase character rule
        CharacterCharacteristicsRule upperCharacterRule = new CharacterCharacteristicsRule();
        if (passwordPolicy.getRequiredNumberOfCapitals() != 0)
        upperCharacterRule.getRules().add(new UppercaseCharacterRule(passwordPolicy.getRequiredNumberOfCapitals()));
            
        // Set the numeric character rule
        CharacterCharacteristicsRule digitRule = new CharacterCharacteristicsRule();
        if (passwordPolicy.getRequiredNumberOfDigits() != 0)
        digitRule.getRules().add(new DigitCharacterRule(passwordPolicy.getRequiredNumberOfDigits()));
            
        // Set the non-alphnumeric (special) character rule
        CharacterCharacteristicsRule nonAlphanumericRule = new CharacterCharacteristicsRule();
        if (passwordPolicy.getRequiredNumberOfSpecialChars() != 0)
        nonAlphanumericRule.getRules().add(new NonAlphanumericCharacterRule(passwordPolicy.getRequiredNumberOfSpecialChars()));
        
        List<Rule> rules = new ArrayList<Rule>();
            
        if (!upperCharacterRule.getRules().isEmpty())
        rules.add(upperCharacterRule);
            
        if (!digitRule.getRules().isEmpty())
        rules.add(digitRule);

        if (!nonAlphanumericRule.getRules().isEmpty())
        rules.add(nonAlphanumericRule);
            
        rules.add(lengthRule);
            
        return rules;
    }

    private RuleResult validatePassword(String password, List<Rule> rules) 
    {
        // Each call builds a fresh validator from the given rules and wraps the raw string as
        // PasswordData with nothing but the password.
        PasswordValidator validator = new PasswordValidator(rules);
        PasswordData passwordData = new PasswordData(new Password(password));
        return validator.validate(passwordData);
    }

    /**
     * Turns each failure detail into one sentence plus a newline; details that are neither
     * character-count failures nor TOO_LONG or TOO_SHORT add nothing, so the text can be empty.
     */
    private StringBuilder buildErrorString(RuleResult ruleResult) 
    {
        StringBuilder builder = new StringBuilder();
                
        for (RuleResultDetail detail : ruleResult.getDetails()) 
        {
            // Password characters don't match character requirements for the policy
            if (detail.getParameters().get("characterType") != null) 
            {
                // A detail carrying a characterType parameter is a character-count failure, and
                // minimumRequired is read back as text and parsed. For example minimumRequired 2
                // with characterType "digit" produces "Password must contain 2 numeric
                // characters."
                int numberRequired = Integer.valueOf(detail.getParameters().get("minimumRequired").toString());
                builder.append("Password must contain ");
                builder.append(numberRequired).append(" ");
                // "digit" is reworded as "numeric"; any other characterType value is written as
                // the library reports it.
                if (detail.getParameters().get("characterType").toString().equals("digit"))
                builder.append("numeric");
                else
                builder.append(detail.getParameters().get("characterType"));
                    
                // Plural only when more than one is required, so a count of 1 gives "character."
                if (numberRequired > 1)
                    builder.append(" characters.");
                else
                    builder.append(" character.");
                    
                builder.append("\n");
            } // Password too long for policy
            else if (detail.getErrorCode().equals("TOO_LONG")) 
            {
                builder.append("Maximum password length"); 
                // The limit comes from the detail's maximumLength parameter, giving for example
                // "Maximum password length is 20 characters."
                builder.append(" is ").append(detail.getParameters().get("maximumLength")).append(" characters.");
                builder.append("\n");
            } // Password too short for policy
            else if (detail.getErrorCode().equals("TOO_SHORT")) 
            {
                builder.append("Minimum password length");
                // A minimumLength of 8 gives "Minimum password length is 8 characters."
                builder.append(" is ").append(detail.getParameters().get("minimumLength")).append(" characters.");
                builder.append("\n");
            }
        }
            
        return builder;
    }
}
