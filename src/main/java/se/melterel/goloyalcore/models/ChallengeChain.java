package se.melterel.goloyalcore.models;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class ChallengeChain extends ArrayList<Challenge> {

    private transient Challenge rebasedChallenge;

    /**
     * Every challenge gets the same flattened reward list for the whole chain, in chain order.
     */
    public void setChainRewardsOnChallenges(){
        List<List<Voucher>> completeVouchers = this.getRewards();
        for(Challenge challenge : this)
            challenge.setChainRewards(completeVouchers);
    }

    /**
     * Step counts look cumulative across the chain. The first uncompleted challenge is rebased by
     * the step count of the completed one before it, and it is changed in place once. Example: the
     * previous challenge has stepCount 3, and this one has stepCount 5 and currentStep 4, which
     * become 2 and 1.
     */
    public Challenge getCurrentChallenge() {
        int completed = 0;
        for (int i = 0; i < this.size(); i++) {
            Challenge challenge = this.get(i);
            if (!this.get(i).isCompleted()) {
                if (challenge == rebasedChallenge) return challenge;
                rebasedChallenge = challenge;
                int stepCount = challenge.getStepCount() - completed;
                // A negative result leaves the stored value unchanged.
                if(stepCount >= 0) challenge.setStepCount(stepCount);

                int currentStep = challenge.getCurrentStep() - completed;
                if(currentStep >= 0) challenge.setCurrentStep(currentStep);

                return challenge;
            } else
                completed = challenge.getStepCount();
        }
        // When every challenge is completed, the last one is returned. An empty chain throws
        // IndexOutOfBoundsException.
        return this.get(this.size()-1);
    }

    public Challenge getChallengeById(int id){
        for(Challenge challenge : this){
            if(challenge.getId() == id) return challenge;
        }
        return null;
    }

    /**
     * Only the last challenge decides completion. This throws on an empty chain.
     */
    public boolean chainIsCompleted() {
        return this.get(this.size()-1).isCompleted();
    }

    public List<List<Voucher>> getRewards() {
        List<List<Voucher>> completeVouchers = new ArrayList<>();
        for(Challenge challenge : this) {
            List<List<Voucher>> challengeVouchers = challenge.getRewards();
            // Challenges with null or empty rewards add nothing.
            if(challengeVouchers != null && challengeVouchers.size() > 0)
                completeVouchers.addAll(challengeVouchers);
        }
        return completeVouchers;
    }
}
